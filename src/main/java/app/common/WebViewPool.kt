/*
 * Keeps reusable XsWebView instances so a page can open without building a new WebView. Each
 * WebView is built on a MutableContextWrapper around the application context. getWebView points
 * that wrapper at the requesting activity and marks the holder in use, and recycle points it back
 * and marks it idle. After each hand-out, a one-shot idle handler builds a spare if no idle holder
 * remains, and the trims cut each list down to one idle holder. init sets poolEnabled once; when
 * it is false, every request builds a fresh WebView that is destroyed on recycle.
 */
package app.common

import android.app.Activity
import android.content.Context
import android.content.MutableContextWrapper
import android.os.Looper
import android.os.MessageQueue
import com.ixmeto.library.container.XsWebView

object WebViewPool {

    /**
     * Membership in this list, not isInUse, decides what trimPool and clearAll destroy.
     */
    private val webViewPool: ArrayList<WebViewHolder> = ArrayList<WebViewHolder>()
    /**
     * Searched before webViewPool. A holder here is picked when its WebView's init URL equals the
     * requested URL.
     */
    private val prePool: ArrayList<WebViewHolder> = ArrayList<WebViewHolder>()
    private var initialized = false
    /**
     * Stays true until init runs, so calls made before init use the pool.
     */
    private var poolEnabled = true

    /**
     * Only the first call has any effect. Later calls leave poolEnabled unchanged, even when they
     * pass a different value.
     */
    fun init(context: Context,enabled: Boolean){
        if(!initialized){
            initialized = true
            poolEnabled = enabled
            schedulePreBuild(context)
        }
    }

    //创建并保存一个webview到缓存池
    private fun createWebView(context: Context) : WebViewHolder {
        // The wrapper lets getWebView and recycle swap the base context later without rebuilding
        // the WebView.
        val wrapper = MutableContextWrapper(context.applicationContext)
        val webView = XsWebView(wrapper)
        val holder = WebViewHolder(webView,false)
        if(poolEnabled) {
            webViewPool.add(holder)
        }
        Logger2.debug(Logger2.getClassName(this)+" buildWebView "+holder)
        return holder
    }

    //查询可用的webview
    private fun obtainWebView(context: Context,url: String) : WebViewHolder {
        // Lookup order: an exact init-URL match in prePool, then the first idle holder in
        // webViewPool, and otherwise a new WebView.
        Logger2.debug(Logger2.getClassName(this)+" checkWebView url:"+url)
        if(poolEnabled) {
            for(holder in prePool) {
                Logger2.debug(Logger2.getClassName(this)+" PrePool item:"+holder.webView.getInitUrl())
                if(holder.webView.getInitUrl() == url){
                    Logger2.debug(Logger2.getClassName(this)+" find WebView In PrePool "+holder)
                    return holder
                }
            }
            for(holder in webViewPool) {
                if(!holder.isInUse) {
                    Logger2.debug(Logger2.getClassName(this)+" find WebView In Pool "+holder)
                    return holder
                }
            }
        }
        Logger2.debug(Logger2.getClassName(this)+" Not Find WebView In Pool")
        // When the pool is enabled, createWebView also adds the new holder to webViewPool, so
        // recycle can find it later.
        return createWebView(context)
    }

    private fun prebuildWebView(context: Context): Boolean {
        val t1 = System.currentTimeMillis()
        val wrapper = MutableContextWrapper(context.applicationContext)
        val webView = XsWebView(wrapper)
        webView.clearContent()
        // With the pool disabled, the prebuilt WebView is destroyed right away and nothing is
        // kept.
        if(poolEnabled) {
            val holder = WebViewHolder(webView,false)
            webViewPool.add(holder)
        }else{
            webView.destroy()
        }
        val t2 = System.currentTimeMillis()
        Logger2.debug(Logger2.getClassName(this)+" buildPreWebView end cast:"+(t2-t1)+" "+webView)
        Logger2.debug(Logger2.getClassName(this)+" webViewPool:"+webViewPool)
        // false: the idle handler runs only once
        return false;
    }

    private fun schedulePreBuild(context: Context){
        // The check runs when this is called, not when the handler fires. Two calls before the
        // queue goes idle each add a handler, and two WebViews get built.
        val items = webViewPool.filter{!it.isInUse};
        if(items.size >= 1){
            return;
        }
        val listener = object: MessageQueue.IdleHandler {
            override fun queueIdle(): Boolean {
                return WebViewPool.prebuildWebView(context)
            }
        }
        // This uses the calling thread's queue, so the spare is built on that thread the next time
        // its queue is idle. The caller's thread must have a Looper.
        val messageQueue = Looper.myQueue()
        messageQueue.addIdleHandler(listener)
    }

    private fun trimPool() {
        if(poolEnabled) {
            val items = webViewPool.filter{!it.isInUse};
            if(items.size > 1){
                // Keeps the first idle holder and destroys the rest. For example, idle A, B and C
                // become just A, and holders in use are never touched.
                val removed = items.subList(1,items.size)
                removed.forEach {
                    it.webView.removeAllViews()
                    it.webView.destroy()
                }
                webViewPool.removeAll(removed.toList())
                Runtime.getRuntime().gc()
                Logger2.debug(Logger2.getClassName(this)+" clearPool "+webViewPool)
            }
        }
    }

    private fun trimPrePool() {
        if(poolEnabled) {
            val items = prePool.filter{!it.isInUse};
            if(items.size > 1){
                // Same rule as trimPool, applied to prePool: only the first idle entry survives.
                val removed = items.subList(1,items.size)
                removed.forEach {
                    it.webView.removeAllViews()
                    it.webView.destroy()
                }
                prePool.removeAll(removed.toList())
                Runtime.getRuntime().gc()
                Logger2.debug(Logger2.getClassName(this)+" clearPrePool "+prePool)
            }
        }
    }

    fun getWebView(activity: Activity,url: String = "") : XsWebView {
        val t1 = System.currentTimeMillis()
        val webView = if(poolEnabled){
            val holder = obtainWebView(activity,url)
            // A holder with an init URL is added to webViewPool and taken out of prePool, so
            // recycle can find it. A holder without one has its history reset so the previous page
            // does not remain.
            if(holder.webView.getInitUrl().isNotBlank()){
                webViewPool.add(holder)
                if(prePool.contains(holder)){
                    prePool.remove(holder)
                }
            }else{
                holder.webView.resetHistory()
            }
            holder.isInUse = true
            // The cast holds because every WebView in this pool is built on a
            // MutableContextWrapper.
            val wrapper = holder.webView.context as MutableContextWrapper
            wrapper.baseContext = activity
            // If this hand-out used up the last idle holder, a spare is built at the next idle
            // moment.
            schedulePreBuild(activity)
            trimPrePool()
            holder.webView
        }else {
            // With the pool disabled, createWebView does not store the holder, so every request
            // builds a new WebView.
            val holder = createWebView(activity)
            val wrapper = holder.webView.context as MutableContextWrapper
            wrapper.baseContext = activity
            holder.webView.resetHistory()
            holder.webView
        }
        val t2 = System.currentTimeMillis()
        Logger2.debug(Logger2.getClassName(this)+" get WebView Cast:"+(t2-t1)+"ms "+webView)
        return webView
    }


    fun recycle(webView: XsWebView) {
        if(poolEnabled){
            // The matching holder gets its base context set back to the application context, so
            // the idle WebView keeps no reference to the activity. A WebView that is not in the
            // pool is only released and trimmed.
            for(holder in webViewPool) {
                if(holder.webView == webView) {
                    val wrapper = webView.context as MutableContextWrapper
                    wrapper.baseContext = webView.context.applicationContext
                    holder.isInUse = false
                    Logger2.debug(Logger2.getClassName(this)+" recycleWebView "+holder)
                }
            }
            webView.releaseView()
            trimPool()
        }else{
            webView.destroy()
        }
    }

    fun removeFromPools(webView: XsWebView) {
        if(poolEnabled) {
            // Removes the holders from both lists without destroying the WebView.
            val inPool = webViewPool.filter {
                it.webView == webView
            }
            webViewPool.removeAll(inPool.toList())
            val inPrePool = prePool.filter {
                it.webView == webView
            }
            prePool.removeAll(inPrePool.toList())
            Logger2.debug(Logger2.getClassName(this)+" removeWebView "+webView)
            Runtime.getRuntime().gc()
        }
    }

    fun clearAll(context: Context){
        // Destroys every holder, including ones that are still in use, and then schedules a fresh
        // spare. This runs whether or not the pool is enabled.
        for(it in webViewPool){
            it.webView.removeAllViews()
            it.webView.destroy()
        }
        webViewPool.clear()
        for(it in prePool){
            it.webView.removeAllViews()
            it.webView.destroy()
        }
        prePool.clear()
        Runtime.getRuntime().gc()
        schedulePreBuild(context)
    }

}
