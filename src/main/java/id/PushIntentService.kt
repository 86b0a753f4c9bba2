/*
 * Handles Getui's service callbacks. A new client id is saved under the key that PushService reads
 * at registration and forwarded to PushService. Message data and notification arrivals and clicks
 * are converted to PushService's message types and forwarded. Alias, tag and feedback command
 * results each go to their own PushResultLogger method.
 */
package id

import android.content.Context
import app.push.PreferenceStore
import app.push.PushResultLogger
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.BindAliasCmdMessage
import com.igexin.sdk.message.FeedbackCmdMessage
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.igexin.sdk.message.SetTagCmdMessage
import com.igexin.sdk.message.UnBindAliasCmdMessage
import kd.ServerReporter

/** Receives what the Getui SDK hands over and passes it on to PushService. */
class PushIntentService : GTIntentService() {

    /** The client id is kept for the next start's registration and reported to the push server now. */
    override fun onReceiveClientId(context: Context, clientId: String) {
        // init runs before the write on every delivery, so saving the id does not depend on
        // PushService having set the store up.
        PreferenceStore.init(context)
        // PushService.initPushSdk reads this key for registration, and unbindUser clears it.
        PreferenceStore.putString("flutter.key_push_client_id", clientId)
        // Before initialization nothing is reported here; initPushSdk registers later with the
        // saved id.
        if (PushService.get().isInitialized()) ServerReporter.register(context, clientId)
        // Runs in either case. It calls the callback, applies a positive heartbeat interval and
        // emits an event.
        PushService.get().notifyClientId(context, clientId)
    }

    override fun onReceiveMessageData(context: Context, message: GTTransmitMessage) {
        PushService.get().notifyReceiveMessage(context, PushService.TransmitMessage.fromTransmitMessage(message))
    }

    override fun onNotificationMessageArrived(context: Context, message: GTNotificationMessage) {
        PushService.get().notifyMessageArrived(context, PushService.NotificationMessage.fromNotificationMessage(message))
    }

    override fun onNotificationMessageClicked(context: Context, message: GTNotificationMessage) {
        PushService.get().notifyMessageClicked(context, PushService.NotificationMessage.fromNotificationMessage(message))
    }

    override fun onReceiveCommandResult(context: Context, message: GTCmdMessage) {
        // Command results of any other type fall through without being logged.
        when (message) {
            is BindAliasCmdMessage -> PushResultLogger.logBindAliasResult(context, message)
            is UnBindAliasCmdMessage -> PushResultLogger.logUnbindAliasResult(context, message)
            is SetTagCmdMessage -> PushResultLogger.logSetTagResult(context, message)
            is FeedbackCmdMessage -> PushResultLogger.logCommandResult(message)
        }
    }
}
