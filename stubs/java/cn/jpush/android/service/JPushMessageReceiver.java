/*
 * Stand-in for the JPush SDK's JPushMessageReceiver (see cn.jpush.android.api.JPushInterface):
 * the app subclasses it and declares it for RECEIVE_MESSAGE; onReceive turns the stand-in's
 * broadcasts into the callbacks. The other callbacks are there for the app to override.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only register and notification-opened lead to a callback in this stub. The JPush SDK
        // also calls onMessage, onNotifyMessageArrived and the others.
        String event = intent.getStringExtra(JPushInterface.EXTRA_EVENT);
        if (JPushInterface.EVENT_REGISTER.equals(event)) {
            onRegister(context, intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID));
        } else if (JPushInterface.EVENT_NOTIFICATION_OPENED.equals(event)) {
            NotificationMessage message = new NotificationMessage();
            message.notificationTitle = intent.getStringExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE);
            message.notificationContent = intent.getStringExtra(JPushInterface.EXTRA_ALERT);
            message.notificationExtras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
            onNotifyMessageOpened(context, message);
        }
    }

    public void onMessage(Context context, CustomMessage customMessage) {}

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {}

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {}

    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {}

    public void onMultiActionClicked(Context context, Intent intent) {}

    public void onRegister(Context context, String registrationId) {}

    public void onConnected(Context context, boolean isConnected) {}

    public void onCommandResult(Context context, CmdMessage cmdMessage) {}

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {}

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {}

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {}

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {}
}
