/*
 * Exercises the push bridge once initPush has run. handOver gives the SDK a message of one kind
 * and runs the receiving service, and the page's listener then gets a JavaScript event whose data
 * event() reads. Device changes are checked on the push server's record, and command results are
 * checked in the log.
 */
package app.bridge.push

import android.app.AppOpsManager
import app.push.NotificationPermissionChecker
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.BindAliasCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.igexin.sdk.message.SetTagCmdMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The push plug-in's jobs once the push SDK runs (see [XSPushApiInitTest] for its start). */
@RunWith(RobolectricTestRunner::class)
class XSPushApiTest {

    private val push = PushPage()
    private val app = push.app

    @Test
    fun messagesReachThePage() {
        push.initPush()
        push.runService()
        // The payload bytes reach the page as a string, alongside the task, message and payload
        // ids.
        push.handOver(GTIntentService.KIND_MESSAGE_DATA, GTTransmitMessage("t1", "m1", "p1", "{\"a\":1}".toByteArray()))
        val data = push.event("onReceiveMessageData")
        assertEquals(listOf("t1", "m1", "p1", "{\"a\":1}"), listOf("taskId", "messageId", "payloadId", "payload").map { data[it].asString })
        push.handOver(GTIntentService.KIND_NOTIFICATION_ARRIVED, GTNotificationMessage("t2", "m2", "Title", null))
        // A notification with null content reaches the page as an empty string.
        assertEquals("", push.event("onNotificationMessageArrived")["content"].asString)
        push.handOver(GTIntentService.KIND_NOTIFICATION_CLICKED, GTNotificationMessage("t3", "m3", "Title", "Body"))
        assertEquals("t3", push.event("onNotificationMessageClicked")["taskId"].asString)
    }

    @Test
    fun aListenerRegisteredAgainAfterAResumeGetsEachMessageOnce() {
        push.initPush()
        push.runService()
        // After a pause and resume, registering the listener again must not double it: count
        // watches evaluated JavaScript for 2 seconds and expects exactly one call.
        push.page.controller.pause().resume()
        assertEquals("success", push.page.request("XSPushApi.registerPushListener")["flag"].asString)
        push.handOver(GTIntentService.KIND_MESSAGE_DATA, GTTransmitMessage("t1", "m1", "p1", "{}".toByteArray()))
        assertEquals(1, push.count("onReceiveMessageData"))
    }

    @Test
    fun bindAndUnbindUserReachTheServer() {
        push.initPush()
        // Waits until the device exists on the server before binding a user to it.
        push.device { true }
        val user = """{"userId":"u1","bizType":"mall","token":"tk"}"""
        assertEquals("success", push.page.request("XSPushApi.bindUser", user)["flag"].asString)
        assertEquals("u1", push.device { it["users"].asJsonArray.size() == 1 }["users"].asJsonArray[0].asJsonObject["userId"].asString)
        assertEquals("success", push.page.request("XSPushApi.unbindUser", user)["flag"].asString)
        push.device { it["users"].asJsonArray.isEmpty }
        // After unbind, the stored client id is set to an empty string rather than removed.
        assertEquals("", app.getSharedPreferences("FlutterSharedPreferences", 0).getString("flutter.key_push_client_id", null))
    }

    @Test
    fun commandResultsAreLoggedAndNotificationPermissionIsReported() {
        push.initPush()
        push.handOver(GTIntentService.KIND_COMMAND_RESULT, BindAliasCmdMessage("sn1", "30002"))
        push.handOver(GTIntentService.KIND_COMMAND_RESULT, SetTagCmdMessage("sn2", "20005"))
        val logs = ShadowLog.getLogsForTag("XS_PUSH_TAG").map { it.msg }
        // Code 30002 gets its own bind-alias text, while 20005 gets the fallback text for unknown
        // tag codes.
        assertTrue(logs.toString(), "bindAlias result sn = sn1, code = 30002, text = 绑定别名失败，错误码 30002" in logs)
        assertTrue(logs.toString(), "settag result sn = sn2, code = 20005, text = 设置标签失败，未知错误码" in logs)

        assertTrue(NotificationPermissionChecker.isNotificationEnabled(app))
        // The AppOps code for posting notifications is read by reflection; setting it to ignored
        // makes the checker report false, as does a null context.
        val op = AppOpsManager::class.java.getField("OP_POST_NOTIFICATION").getInt(null)
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(op, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_IGNORED)
        assertFalse(NotificationPermissionChecker.isNotificationEnabled(app))
        assertFalse(NotificationPermissionChecker.isNotificationEnabled(null))
    }

}
