/*
 * Stores settings in one private SharedPreferences file through a single shared editor and commits
 * each write synchronously. Keys scoped to a domain are joined as "domain.key", and put, remove,
 * getValue and clearDomain all use that format. init must run before any other call, because both
 * fields are lateinit and throw until they are set.
 */
package app.common

import android.content.Context
import android.content.SharedPreferences

//参数本地存储
object PreferenceStore {

    lateinit var sharedPreferences:SharedPreferences
    lateinit var editor: SharedPreferences.Editor

    fun init(context: Context){
        sharedPreferences = context.getSharedPreferences("xs_shared_preference", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
    }

    fun remove(domain:String,key:String){
        editor.remove("$domain.$key").commit()
    }

    fun putInt(key: String, value: Int){
        editor.putInt(key,value).commit()
    }

    fun putFloat(key: String,value: Float){
        editor.putFloat(key,value).commit()
    }

    fun putBoolean(key: String, value: Boolean) {
        editor.putBoolean(key, value).commit()
    }

    fun putString(key: String, value: String?) {
        editor.putString(key, value).commit()
    }

    /**
     * A missing key returns an empty string, not null.
     */
    fun getString(key: String): String?{
        return sharedPreferences.getString(key,"")
    }

    fun getBoolean(key: String, value: Boolean): Boolean{
        return sharedPreferences.getBoolean(key,value)
    }

    /**
     * Only String, Int, Float and Boolean are written, and any other type, such as Long, is
     * skipped. For example, put("user", "age", 3) stores the Int 3 under "user.age".
     */
    fun put(domain:String,key:String,value:Any){
        val k = domain+"."+key
        if(value is String){
            putString(k,value)
        }
        if(value is Int){
            putInt(k,value)
        }
        if(value is Float){
            putFloat(k,value)
        }
        if(value is Boolean){
            putBoolean(k,value)
        }
    }

    fun getValue(domain:String, key:String):Any? {
        return sharedPreferences.all["$domain.$key"]
    }

    fun clearDomain(domain:String) {
        for(key in sharedPreferences.all.keys){
            // The trailing dot keeps clearDomain("a") from removing keys such as "ab.x". All
            // removals go out in the single commit below.
            if(key.startsWith("$domain.")) {
                editor.remove(key)
            }
        }
        editor.commit()
    }

}
