/*
 * Wraps the push SDKs behind one singleton. It starts the igexin PushManager and a vendor channel
 * chosen by PushVendor, registers the device, and binds or unbinds users through ServerReporter.
 * It also relays incoming client IDs, messages and notifications. Each notify method first calls
 * the optional PushCallback on the caller's thread, then posts a PushEvent that reaches eventFlow.
 * initPushSdk must run before bindUser or unbindUser, which otherwise only log and return.
 */
package id

import android.content.Context
import android.widget.Toast
import com.igexin.sdk.PushManager
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.vivo.push.PushClient
import com.xiaomi.mipush.sdk.MiPushClient
import app.push.PushLog
import jd.PushVendor
import app.push.PreferenceStore
import kd.ServerReporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

class PushService private constructor() {
    /**
     * The events published on eventFlow, one per notify method, carrying the same context and
     * message that the callback receives.
     */
    sealed class PushEvent {
        data class OnReceiveClientId(val context: Context?, val clientId: String) : PushEvent()
        data class OnReceiveMessageData(val context: Context?, val msg: TransmitMessage?) :
            PushEvent()

        data class OnNotificationMessageArrived(
            val context: Context?,
            val msg: NotificationMessage?
        ) : PushEvent()


        data class OnNotificationMessageClicked(
            val context: Context?,
            val msg: NotificationMessage?
        ) : PushEvent()

    }

    /**
     * Set only at the end of initPush, once PushManager.initialize has returned. It makes later
     * initPush calls return early and gates bindUser and unbindUser.
     */
    private var initialized: Boolean = false

    /**
     * Stored by initPushSdk and applied in notifyClientId only when above zero, so the default 0
     * leaves the SDK's own setting untouched.
     */
    private var heartbeatInterval: Int = 0

    private var callback: PushCallback? = null
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * A rendezvous channel. shareIn starts collecting it at once with no replay, so events sent
     * while nothing collects eventFlow are dropped rather than buffered.
     */
    private val eventChannel = Channel<PushEvent>()
    private val _eventFlow =
        eventChannel.receiveAsFlow().shareIn(scope, SharingStarted.Eagerly, replay = 0)
    val eventFlow: Flow<PushEvent> = _eventFlow

    companion object {
        /**
         * Synchronized lazy init gives one instance across threads, reached as instance or get().
         */
        val instance: PushService by
            lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { PushService() }

        fun get(): PushService {
            return instance
        }
    }

    data class TransmitMessage(
        private val taskId: String? = null,
        private val messageId: String? = null,
        private val payloadId: String? = null,
        private val payload: String? = null
    ) {
        companion object {
            /**
             * A null message gives null IDs and an empty payload. Otherwise the payload bytes are
             * decoded as UTF-8 text.
             */
            fun fromTransmitMessage(message: GTTransmitMessage?): TransmitMessage {
                return TransmitMessage(
                    message?.taskId,
                    message?.messageId,
                    message?.payloadId,
                    if (message?.payload == null) "" else String(message.payload, Charsets.UTF_8)
                )
            }
        }

        fun getTaskId(): String? {
            return taskId
        }

        fun getMessageId(): String? {
            return messageId
        }


        fun getPayload(): String? {
            return payload
        }

        fun getPayloadId(): String? {
            return payloadId
        }


        override fun toString(): String {
            return "TransmitMessage(taskId=$taskId, messageId=$messageId, payloadId=$payloadId, payload=$payload)"
        }


    }

    /**
     * Unlike TransmitMessage this is not a data class, so two instances compare by identity and
     * print without their fields.
     */
    class NotificationMessage(
        private val taskId: String?,
        private val messageId: String?,
        private val title: String?,
        private val content: String?
    ) {
        companion object {
            fun fromNotificationMessage(message: GTNotificationMessage?): NotificationMessage {
                return NotificationMessage(
                    message?.taskId,
                    message?.messageId,
                    message?.title,
                    message?.content
                )
            }
        }

        fun getTaskId(): String? {
            return taskId
        }


        fun getMessageId(): String? {
            return messageId
        }


        fun getTitle(): String? {
            return title
        }

        fun getContent(): String? {
            return content
        }
    }

    /**
     * Optional listener. Each method runs synchronously inside the matching notify call, before
     * the event is posted.
     */
    interface PushCallback {
        fun onReceiveClientId(context: Context?, clientId: String)

        fun onReceiveMessage(context: Context?, msg: TransmitMessage?)

        fun onNotificationArrived(context: Context?, msg: NotificationMessage?)

        fun onNotificationClicked(context: Context?, msg: NotificationMessage?)
    }

    /**
     * init vivo push
     */
    fun initVivoPush(context: Context) {
        // init client
        PushClient.getInstance(context).initialize()

        // The callback receives the state code from turning push on. That code is only logged,
        // together with the registration ID read at that moment.
        PushClient.getInstance(context).turnOnPush { state ->
            logVivoPushInit(context, state)
        }

        PushLog.logDebug("PushClient.getInstance(context).isSupport : ${PushClient.getInstance(context).isSupport}")
    }

    private fun logVivoPushInit(context: Context, state: Int) {
        PushLog.logDebug("vivo push init : $state; regId:${PushClient.getInstance(context).regId}")
    }

    /**
     * Only reads and logs the registration ID the Xiaomi client already holds. Any exception while
     * reading is logged and printed, not rethrown.
     */
    fun initMiPush(context: Context, pushAppId: String?, pushAppKey: String?) {
        try {
            val regId = MiPushClient.getRegId(context)
            PushLog.logDebug("获取小米regId成功，regId = $regId")
        } catch (error: Exception) {
            PushLog.logDebug("获取小米regId失败,e = ${error.message}")
            error.printStackTrace()
        }
    }

    fun bindUser(userId: String?, bizType: String?, token: String?) {
        if (!isInitialized()) {
            PushLog.logDebug("you must call 'initPushSDK' before 'bindUser'")
            return
        }

        ServerReporter.bind(userId, bizType, token)
    }

    fun unbindUser(userId: String?, bizType: String?, token: String?) {
        if (!get().isInitialized()) {
            PushLog.logDebug("you must call 'initPushSDK' before 'unbindUser'")
            return
        }

        // Null arguments fall back to the values in PushConfig.AppInfo, whose getters throw if
        // those values were never set.
        ServerReporter.unbind(
            userId ?: PushConfig.AppInfo.getUserId(),
            bizType ?: PushConfig.AppInfo.getBizType(),
            token ?: PushConfig.AppInfo.getToken()
        )

        // After this, initPushSdk reads an empty client ID and passes it to
        // ServerReporter.register.
        PreferenceStore.putString("flutter.key_push_client_id", "")
    }

    fun initNoopChannel(context: Context) {

    }

    fun isInitialized(): Boolean {
        return initialized
    }

    fun initPushSdk(
        context: Context,
        androidId: String? = "",
        baseUrl: String?,
        pushAppId: String?,
        appVersion: String? = "v1.0.0",
        miAppId: String? = "",
        miAppKey: String? = "",
        heartbeatInterval: Int = 0
    ) {
        // The ID and base URL are stored before initPush runs, so initAndroidId keeps a given ID
        // and the URL getters see the chosen server.
        this.heartbeatInterval = heartbeatInterval

        if (!androidId.isNullOrBlank()) {
            PushConfig.setAndroidId(androidId)
        }

        // Both branches go through setBaseUrl, so a non-empty stored push_server_url preference
        // overrides either the default or the given URL.
        if (baseUrl.isNullOrBlank()) {
            PushConfig.setBaseUrl("http://push.example/")
        } else {
            PushConfig.setBaseUrl(baseUrl)

            PushConfig.initUrls()
        }

        try {
            initPush(context, pushAppId, appVersion, miAppId, miAppKey)

            // Runs even when initPush returned early, because the SDK was already initialized or
            // an ID was null. A missing stored ID is sent as an empty string.
            val id = PreferenceStore.getString("flutter.key_push_client_id") ?: ""

            ServerReporter.register(context, id)
        } catch (e: Exception) {
            Toast.makeText(context, e.message.toString(), Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    fun initPush(
        context: Context,
        pushAppId: String?,
        appVersion: String?,
        miAppId: String?,
        miAppKey: String?
    ) {
        // These two run on every call, before the already-initialized check.
        PushConfig.initAndroidId(context)
        PreferenceStore.init(context)

        if (isInitialized()) {
            PushLog.logDebug("push sdk is already init")
            return
        }

        // initPushSdk defaults appVersion to v1.0.0, but an explicit null still stops
        // initialization here without setting initialized.
        if (pushAppId == null || appVersion == null) {
            PushLog.logDebug("pushAppId and appVersion cannot be null!!!")
            return
        }

        PushConfig.AppInfo.setAppId(pushAppId)
        PushConfig.AppInfo.setAppVersion(appVersion)

        // init gt
        PushManager.getInstance().initialize(context)

        // request push token
        try {
            // Only the first matching vendor is set up. Errors from vendor setup are swallowed, so
            // initialized becomes true even if that step failed.
            if (PushVendor.isXiaomi()) {
                initMiPush(context, miAppId, miAppKey)
            } else if (PushVendor.isOther()) {
                initNoopChannel(context)
            } else if (PushVendor.isVivo()) {
                initVivoPush(context)
            }
        } catch (e: Exception) {
            // ignored
        }

        initialized = true
    }

    fun notifyMessageArrived(context: Context?, msg: NotificationMessage?) {
        callback?.onNotificationArrived(context, msg)

        sendEvent(PushEvent.OnNotificationMessageArrived(context, msg))
    }


    fun notifyMessageClicked(context: Context?, msg: NotificationMessage?) {
        callback?.onNotificationClicked(context, msg)

        sendEvent(PushEvent.OnNotificationMessageClicked(context, msg))
    }


    fun notifyClientId(context: Context?, clientid: String) {
        callback?.onReceiveClientId(context, clientid)

        // Applied again each time a client ID is reported, using the interval that initPushSdk
        // saved.
        if (heartbeatInterval > 0) {
            PushManager.getInstance().setHeartbeatInterval(context, heartbeatInterval)
        }

        sendEvent(PushEvent.OnReceiveClientId(context, clientid))
    }

    fun notifyReceiveMessage(context: Context?, msg: TransmitMessage?) {
        callback?.onReceiveMessage(context, msg)

        sendEvent(PushEvent.OnReceiveMessageData(context, msg))
    }

    /**
     * Each event is sent from its own coroutine on the default dispatcher, so the caller never
     * waits for a collector. Events sent close together may therefore reach eventFlow out of
     * order.
     */
    private fun sendEvent(event: PushEvent) {
        scope.launch {
            this@PushService.eventChannel.send(event)
        }
    }
}
