package com.garvira.sportal.sdk.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.garvira.sportal.service.PortalSession;

/**
 * The status notification of the secure connection: shown while a login is in use (when the
 * app's policy asks for it), taken away otherwise.
 */
public class SPNotifyManager {
    public static final int NOTIFY_ID = 0x5350;
    private static final String CHANNEL_ID = "sportal";

    public static void showNotification(Context context, boolean show) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!show) {
            nm.cancel(NOTIFY_ID);
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "安全连接", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("安全连接已建立")
                .setContentText(PortalSession.vpnHost())
                .setOngoing(true);
        nm.notify(NOTIFY_ID, builder.build());
    }
}
