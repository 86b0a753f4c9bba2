package app.activity

import app.base.BaseActivity

/**
 * 只处理一些必要逻辑的简单代理
 */
class SimpleActivityDelegate(activity: BaseActivity) : ActivityDelegate(activity){
}
