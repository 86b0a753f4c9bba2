/*
 * Stand-in for the Getui push SDK's GTIntentService (com.igexin.sdk), which the registry does not
 * serve: the base of the app's receiving service. Each start that PushManager hands over is passed
 * to the matching callback.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

/**
 * Dispatches each start by its gt_kind extra to one callback, casting the gt_value extra to that
 * callback's type. A null intent, or a missing or unknown kind, calls no callback; every start is
 * then stopped and is not restarted.
 */
public abstract class GTIntentService extends Service {
    public static final String EXTRA_KIND = "gt_kind";
    public static final String EXTRA_VALUE = "gt_value";
    public static final String KIND_CLIENT_ID = "client_id";
    public static final String KIND_MESSAGE_DATA = "message_data";
    public static final String KIND_NOTIFICATION_ARRIVED = "notification_arrived";
    public static final String KIND_NOTIFICATION_CLICKED = "notification_clicked";
    public static final String KIND_COMMAND_RESULT = "command_result";

    public abstract void onReceiveClientId(Context context, String clientId);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage message);

    public abstract void onNotificationMessageArrived(Context context, GTNotificationMessage message);

    public abstract void onNotificationMessageClicked(Context context, GTNotificationMessage message);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage message);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String kind = intent == null ? "" : String.valueOf(intent.getStringExtra(EXTRA_KIND));
        Object value = intent == null ? null : intent.getSerializableExtra(EXTRA_VALUE);
        switch (kind) {
            case KIND_CLIENT_ID: onReceiveClientId(this, (String) value); break;
            case KIND_MESSAGE_DATA: onReceiveMessageData(this, (GTTransmitMessage) value); break;
            case KIND_NOTIFICATION_ARRIVED: onNotificationMessageArrived(this, (GTNotificationMessage) value); break;
            case KIND_NOTIFICATION_CLICKED: onNotificationMessageClicked(this, (GTNotificationMessage) value); break;
            case KIND_COMMAND_RESULT: onReceiveCommandResult(this, (GTCmdMessage) value); break;
            default: break;
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
