/*
 * Runs one set, get, remove and clear sequence against the storage plug-in's preferences store and
 * then its memory store, switching between them only by the method name prefix. It also checks the
 * messages for missing parameters.
 */
package app.jsbridge

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsStorageBridgeTest {

    private val page = PluginPage()

    private fun value(method: String, domain: String, key: String) =
        page.request(method, """{"domain":"$domain","key":"$key"}""")["data"].asJsonObject["value"].asString

    /** The four calls on the preferences, then the same four on the memory store. */
    private fun setGetRemoveClear(prefix: String) {
        val set = "XSSpApi.set${prefix}Value"
        val get = "XSSpApi.get${prefix}Value"
        page.request(set, """{"domain":"shop","key":"cart","value":"3"}""")
        // The domain "workshop" contains "shop", so clearing "shop" must match whole domain names
        // only.
        page.request(set, """{"domain":"workshop","key":"tool","value":"saw"}""")
        assertEquals("3", value(get, "shop", "cart"))
        assertEquals("success", page.request("XSSpApi.remove${prefix}Value", """{"domain":"shop","key":"cart"}""")["flag"].asString)
        assertEquals("", value(get, "shop", "cart"))
        // Setting the key again gives the clear at the next step something to remove.
        page.request(set, """{"domain":"shop","key":"cart","value":"4"}""")
        page.request("XSSpApi.clear${prefix}Value", """{"domain":"shop"}""")
        assertEquals("", value(get, "shop", "cart"))
        // Clearing one domain leaves a domain whose name merely contains it.
        assertEquals("saw", value(get, "workshop", "tool"))
    }

    @Test
    fun preferences() = setGetRemoveClear("")

    @Test
    fun memory() = setGetRemoveClear("Memory")

    @Test
    fun missingParametersFail() {
        // Without a value, the flag is fail and msg names the missing field; the memory get
        // reports a missing domain the same way.
        val noValue = page.request("XSSpApi.setValue", """{"domain":"shop","key":"cart"}""")
        assertEquals("fail", noValue["flag"].asString)
        assertEquals("调用失败，value 为空", noValue["msg"].asString)
        assertEquals("调用失败，domain 为空", page.request("XSSpApi.getMemoryValue", """{"key":"cart"}""")["msg"].asString)
    }
}
