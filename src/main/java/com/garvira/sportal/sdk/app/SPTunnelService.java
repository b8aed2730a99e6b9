package com.garvira.sportal.sdk.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.sportal.sdk.deprecated.SPSDKClientV1;

/**
 * Keeps the host process running while the SDK's session is in use, and tells the host's
 * screens about the session: each runtime error of the SDK goes out as a session notification
 * (ACTION_SESSION_NOTIFY with topic "runtime_error" and the message as content).
 */
public class SPTunnelService extends Service {
    private final BroadcastReceiver mErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle notice = new Bundle();
            notice.putString("topic", "runtime_error");
            notice.putString("content", intent.getStringExtra(SPSDKClientV1.KEY_ERR_MSG));
            SPIntentUtil.sendLocalBroadcast(SPTunnelService.this, SPSDKClientV1.ACTION_SESSION_NOTIFY, notice);
        }
    };

    public static void spStart(Context context) {
        context.startService(new Intent(context, SPTunnelService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SPIntentUtil.registLocalReceiver(this, SPSDKClientV1.ACTION_RUNTIME_ERROR, mErrorReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        SPIntentUtil.unregistLocalReceiver(this, mErrorReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
