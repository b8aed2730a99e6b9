/*
 * Stand-in for the JPush client SDK (cn.jpush.android:jpush, not served), which talks to the JPush
 * push servers. This one hands out a generated registration id, kept in the app's preferences, and
 * delivers events to the app's JPushMessageReceiver the way the SDK does: as a broadcast with the
 * action RECEIVE_MESSAGE to the app's own package. Tests play the push server with
 * deliverRegistrationID and deliverNotificationOpened.
 */
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_EVENT = "cn.jpush.android.EVENT";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EVENT_REGISTER = "register";
    public static final String EVENT_NOTIFICATION_OPENED = "notification_opened";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    /** Registers the device: the first start generates its id, every start reports it. */
    public static void init(Context context) {
        String id = getRegistrationID(context);
        // This stub makes the id locally from a UUID. The JPush SDK gets it from its push servers.
        deliverRegistrationID(context, id.isEmpty() ? UUID.randomUUID().toString().replace("-", "").substring(0, 19) : id);
    }

    /** The device's registration id, "" before the first init. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registration_id", "");
    }

    public static void clearAllNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /** Stand-in hook: the push server assigns this registration id (JPushMessageReceiver.onRegister). */
    public static void deliverRegistrationID(Context context, String registrationId) {
        prefs(context).edit().putString("registration_id", registrationId).apply();
        send(context, new Intent(ACTION_RECEIVE_MESSAGE).putExtra(EXTRA_EVENT, EVENT_REGISTER)
                .putExtra(EXTRA_REGISTRATION_ID, registrationId));
    }

    /** Stand-in hook: the user taps a notification with these extras (onNotifyMessageOpened). */
    public static void deliverNotificationOpened(Context context, String title, String alert, String extras) {
        send(context, new Intent(ACTION_RECEIVE_MESSAGE).putExtra(EXTRA_EVENT, EVENT_NOTIFICATION_OPENED)
                .putExtra(EXTRA_NOTIFICATION_TITLE, title).putExtra(EXTRA_ALERT, alert).putExtra(EXTRA_EXTRA, extras));
    }

    /**
     * Like the SDK, delivers only to the receivers the app's manifest declares for the action: each
     * is made and called on the main thread, as Android does for a declared receiver (a plain
     * sendBroadcast misses them where the host registers no manifest receivers, as Robolectric
     * without a source manifest).
     */
    private static void send(Context context, Intent intent) {
        intent.setPackage(context.getPackageName()).addCategory(context.getPackageName());
        Context app = context.getApplicationContext();
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }
}
