/*
 * Stand-in for the Getui push SDK's PushManager (com.igexin.sdk), which the registry does not
 * serve. A push service is not rebuilt: this one gives the device a client id of its own and hands
 * it, and each message that reaches the device, to the app's receiving service (the manifest's
 * subclass of GTIntentService) as the SDK would, by starting that service.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import java.io.Serializable;
import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** Starts the push connection: the device's client id (made once, then kept) goes to the receiving service. */
    public void initialize(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("getui_stand_in", Context.MODE_PRIVATE);
        String clientId = prefs.getString("client_id", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("client_id", clientId).commit();
        }
        handOver(context, GTIntentService.KIND_CLIENT_ID, clientId);
    }

    public boolean setHeartbeatInterval(Context context, int interval) {
        return interval > 0;
    }

    /**
     * Hands one delivery (a kind of GTIntentService, with the client id or the message) to the app's
     * receiving service; false when the app registers none.
     */
    public boolean handOver(Context context, String kind, Serializable value) {
        Class<?> service = receivingService(context);
        if (service == null) return false;
        Intent intent = new Intent(context, service)
                .putExtra(GTIntentService.EXTRA_KIND, kind)
                .putExtra(GTIntentService.EXTRA_VALUE, value);
        return context.startService(intent) != null;
    }

    private Class<?> receivingService(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            if (services == null) return null;
            for (ServiceInfo info : services) {
                Class<?> type = Class.forName(info.name);
                if (GTIntentService.class.isAssignableFrom(type)) return type;
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            return null;
        }
        return null;
    }
}
