/*
 * Gives web page JavaScript key-value storage in two tiers: persistent values through
 * PreferenceStore, and values that last only for the process in the shared MemoryData map. Each
 * method reads domain, key and, for setters, value from the JSON params. It answers the first null
 * or empty one with a failure result and returns early. Otherwise it performs the store operation
 * and reports success through the callback. Each path that returns normally calls the callback
 * once.
 */
package app.jsbridge

import android.webkit.JavascriptInterface
import app.callback.Callback
import app.common.PreferenceStore
import app.common.ResultFactory
import com.google.gson.JsonObject
import app.web.plugin.AbstractWebPlugin
import com.ixmeto.library.entity.BaseResult

/***
 *
 *  js 缓存
 */
class JsStorageBridge : AbstractWebPlugin() {

    override fun getName(): String {
        return "XSSpApi"
    }

    /**
     * Checks run in the order domain, key, value, so a call missing both key and value reports
     * only the key failure. An empty string counts as missing, so an empty value is never stored.
     */
    @JavascriptInterface
    fun setValue(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val domain = params["domain"]?.asString
        val key = params["key"]?.asString
        val value = params["value"]?.asString
        if (domain.isNullOrEmpty()){
            callBack(ResultFactory.failure<Unit>("调用失败，domain 为空"))
            return
        }
        if (key.isNullOrEmpty()){
            callBack(ResultFactory.failure<Unit>("调用失败，key 为空"))
            return
        }
        if (value.isNullOrEmpty()){
            callBack(ResultFactory.failure<Unit>("调用失败，value 为空"))
            return
        }
        // After the isNullOrEmpty checks the compiler treats all three values as non-null, so they
        // pass here without a cast.
        PreferenceStore.put(domain,key,value)
        callBack(ResultFactory.success(Unit))
    }

    @JavascriptInterface
    fun getValue(params: JsonObject, callBack: Callback<BaseResult<Any?>>) {
        val domain = params["domain"]?.asString
        val key = params["key"]?.asString
        if (domain.isNullOrEmpty()){
            callBack(ResultFactory.failure<Any?>("调用失败，domain 为空"))
            return
        }
        if (key.isNullOrEmpty()){
            callBack(ResultFactory.failure<Any?>("调用失败，key 为空"))
            return
        }
        // A null from PreferenceStore comes back as an empty string, and the result reaches
        // JavaScript wrapped as a map with a single value entry, for example value mapped to an
        // empty string.
        val value = PreferenceStore.getValue(domain!!,key!!) ?: ""
        val map = hashMapOf<String,Any>()
        map["value"] = value
        callBack(ResultFactory.success(map))
    }

    @JavascriptInterface
    fun removeValue(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val domain = params["domain"]?.asString
        val key = params["key"]?.asString
        if (domain.isNullOrEmpty()){
            callBack(ResultFactory.failure<Unit>("调用失败，domain 为空"))
            return
        }
        if (key.isNullOrEmpty()){
            callBack(ResultFactory.failure<Unit>("调用失败，key 为空"))
            return
        }
        PreferenceStore.remove(domain!!, key!!)
        callBack(ResultFactory.success(Unit))
    }

    @JavascriptInterface
    fun clearValue(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val domain = params["domain"]?.asString
        if (domain.isNullOrEmpty()){
            callBack(ResultFactory.failure<Unit>("调用失败，domain 为空"))
            return
        }
        // Hands the whole domain to PreferenceStore.clearDomain; no key is read for this call.
        PreferenceStore.clearDomain(domain!!)
        callBack(ResultFactory.success(Unit))
    }

    @JavascriptInterface
    fun setMemoryValue(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val domain = params["domain"]?.asString
        val key = params["key"]?.asString
        val value = params["value"]?.asString
        if (domain.isNullOrEmpty()){
            callBack(ResultFactory.failure<Unit>("调用失败，domain 为空"))
            return
        }
        if (key.isNullOrEmpty()){
            callBack(ResultFactory.failure<Unit>("调用失败，key 为空"))
            return
        }
        if (value.isNullOrEmpty()){
            callBack(ResultFactory.failure<Unit>("调用失败，value 为空"))
            return
        }
        // Memory entries share one flat map keyed by domain, a dot and key, so domain user with
        // key token is stored under user.token.
        MemoryData.memorySp[domain+"."+key] = value
        callBack(ResultFactory.success(Unit))
    }

    @JavascriptInterface
    fun getMemoryValue(params: JsonObject, callBack: Callback<BaseResult<Any>>) {
        val domain = params["domain"]?.asString
        val key = params["key"]?.asString
        if (domain.isNullOrEmpty()){
            callBack(ResultFactory.failure<Any>("调用失败，domain 为空"))
            return
        }
        if (key.isNullOrEmpty()){
            callBack(ResultFactory.failure<Any>("调用失败，key 为空"))
            return
        }
        // A key never set, like one blanked by removeMemoryValue or clearMemoryValue, yields an
        // empty string.
        val value = MemoryData.memorySp[domain+"."+key] ?: ""
        val map = hashMapOf<String,Any>()
        map["value"] = value
        callBack(ResultFactory.success(map))
    }

    @JavascriptInterface
    fun removeMemoryValue(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val domain = params["domain"]?.asString
        val key = params["key"]?.asString
        if (domain.isNullOrEmpty()){
            callBack(ResultFactory.failure<Unit>("调用失败，domain 为空"))
            return
        }
        if (key.isNullOrEmpty()){
            callBack(ResultFactory.failure<Unit>("调用失败，key 为空"))
            return
        }
        // Removal stores an empty string instead of deleting the entry, so the key stays in the
        // map.
        MemoryData.memorySp[domain+"."+key] = ""
        callBack(ResultFactory.success(Unit))
    }

    @JavascriptInterface
    fun clearMemoryValue(params: JsonObject, callBack: Callback<BaseResult<Unit>>) {
        val domain = params["domain"]?.asString
        if (domain.isNullOrEmpty()){
            callBack(ResultFactory.failure<Unit>("调用失败，domain 为空"))
            return
        }
        // Matching on the domain followed by a dot means clearing user blanks user.token but not
        // username.token. Entries are overwritten with an empty string rather than removed, so the
        // map keeps its size.
        MemoryData.memorySp.keys.forEach {
            if (it.startsWith("$domain.")){
                MemoryData.memorySp[it] = ""
            }
        }
        callBack(ResultFactory.success(Unit))
    }

}
