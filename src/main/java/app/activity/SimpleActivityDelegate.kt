package app.activity

import app.base.BaseActivity as b_2

/**
 * 只处理一些必要逻辑的简单代理
 */
class SimpleActivityDelegate(activity: b_2) : ActivityDelegate(activity){
}
