/*
 * Turns push SDK command results into Logcat error lines under PushLog.TAG. The bind-alias,
 * unbind-alias and set-tag handlers each map a numeric result code to a string resource and print
 * it with the sequence number, keeping an "other" resource for codes outside their table. The
 * feedback handler prints the fields it reads without any mapping. No state is kept between calls.
 */
package app.push

import android.content.Context
import android.util.Log
import com.igexin.sdk.message.BindAliasCmdMessage
import com.igexin.sdk.message.FeedbackCmdMessage
import com.igexin.sdk.message.SetTagCmdMessage
import com.igexin.sdk.message.UnBindAliasCmdMessage
import com.xsyxsc.hotStore.android.R.string as StringIds

object PushResultLogger {
    fun logBindAliasResult(context: Context, bindAliasCmdMessage: BindAliasCmdMessage) {
        val sn = bindAliasCmdMessage.getSn()
        val code = bindAliasCmdMessage.getCode()
        // Starts as the fallback so the else branch can hand it back unchanged.
        var text = StringIds.bind_alias_result_other
        // For example, code 30005 selects bind_alias_result_30005, while 30004 is not listed and
        // keeps the fallback text.
        text = when (code.toInt()) {
            0 -> StringIds.bind_alias_result_0
            30001 -> StringIds.bind_alias_result_30001
            30002 -> StringIds.bind_alias_result_30002
            30003 -> StringIds.bind_alias_result_30003
            30005 -> StringIds.bind_alias_result_30005
            30006 -> StringIds.bind_alias_result_30006
            30007 -> StringIds.bind_alias_result_30007
            30008 -> StringIds.bind_alias_result_30008
            else -> text
        }
        // getString turns the chosen resource id into its text, so the log line shows the message
        // rather than the id.
        Log.e(
            PushLog.TAG,
            "bindAlias result sn = $sn, code = $code, text = ${context.resources.getString(text)}"
        )
    }

    /**
     * Each value is read from the feedback message and printed as it is, with no lookup.
     */
    fun logCommandResult(feedbackCmdMsg: FeedbackCmdMessage) {
        val appid = feedbackCmdMsg.getAppid()
        val taskId = feedbackCmdMsg.getTaskId()
        val actionId = feedbackCmdMsg.getActionId()
        val result = feedbackCmdMsg.getResult()
        val timeStamp = feedbackCmdMsg.getTimeStamp()
        val cid = feedbackCmdMsg.getClientId()
        Log.e(
            PushLog.TAG,
            "onReceiveCommandResult -> appid = $appid, taskid = $taskId, actionid = $actionId, result = $result, timestamp = $timeStamp, cid = $cid"
        )
    }

    fun logSetTagResult(context: Context, setTagCmdMsg: SetTagCmdMessage) {
        val sn = setTagCmdMsg.getSn()
        val code = setTagCmdMsg.getCode()
        // The fallback covers every unlisted code, for example 20007.
        var text = StringIds.set_tag_result_other
        text = when (code.toInt()) {
            0 -> StringIds.set_tag_result_0
            20001 -> StringIds.set_tag_result_20001
            20002 -> StringIds.set_tag_result_20002
            20003 -> StringIds.set_tag_result_20003
            20004 -> StringIds.set_tag_result_20004
            // Code 20005 has no resource of its own here and logs the same fallback text as an
            // unlisted code.
            20005 -> text
            20006 -> StringIds.set_tag_result_20006
            20008 -> StringIds.set_tag_result_20008
            20009 -> StringIds.set_tag_result_20009
            20010 -> StringIds.set_tag_result_20010
            20011 -> StringIds.set_tag_result_20011
            else -> text
        }
        Log.e(
            PushLog.TAG,
            "settag result sn = $sn, code = $code, text = ${context.resources.getString(text)}"
        )
    }

    fun logUnbindAliasResult(context: Context, unBindAliasCmdMessage: UnBindAliasCmdMessage) {
        val sn = unBindAliasCmdMessage.getSn()
        val code = unBindAliasCmdMessage.getCode()
        var text = StringIds.unbind_alias_result_other
        // Uses the same code numbers as the bind handler, but with unbind-specific resources.
        text = when (code.toInt()) {
            0 -> StringIds.unbind_alias_result_0
            30001 -> StringIds.unbind_alias_result_30001
            30002 -> StringIds.unbind_alias_result_30002
            30003 -> StringIds.unbind_alias_result_30003
            30005 -> StringIds.unbind_alias_result_30005
            30006 -> StringIds.unbind_alias_result_30006
            30007 -> StringIds.unbind_alias_result_30007
            30008 -> StringIds.unbind_alias_result_30008
            else -> text
        }
        Log.e(
            PushLog.TAG,
            "unbindAlias result sn = $sn, code = $code, text = ${context.resources.getString(text)}"
        )
    }
}
