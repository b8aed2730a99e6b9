/*
 * Binds to SPSecIDService in the ID app's package and sends the request bundle as one Messenger
 * message. It then passes the reply, a send failure or a bind failure to the callback. The binding
 * is released when the reply arrives or the send fails.
 */
package com.garvira.sportal.secid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.garvira.sportal.sdk.LibSecIDSDKLite;

/**
 * Sends one request to the SecID service of the installed ID app (SPSecIDService, through its
 * Messenger) and hands the reply bundle to the callback.
 */
public class SPSecIDClient {

    public static void request(final Context context, String cmd, final Bundle data, final LibSecIDSDKLite.OnLibSecIDSDKCallback callback) {
        String provider = LibSecIDSDKLite.getSecidProviderName(context);
        // The package name is the provider name without its ".provider" suffix, so "a.b.provider"
        // gives "a.b". The provider name is expected to end in that suffix.
        Intent intent = new Intent().setClassName(provider.substring(0, provider.length() - ".provider".length()), SPSecIDService.class.getName());
        // Writes the command into the caller's own bundle, which is then sent as it is.
        data.putString(LibSecIDSDKLite.KEY_REQUEST_CMD, cmd);
        final ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                final ServiceConnection self = this;
                Message msg = Message.obtain(null, SPSecIDService.MSG_WHAT_SECID_REQUEST);
                msg.obj = data;
                // Replies are handled on the main thread. The handler unbinds before reading the
                // reply, whose obj must be the reply Bundle.
                msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message rsp) {
                        context.unbindService(self);
                        Bundle b = (Bundle) rsp.obj;
                        if (callback != null) {
                            callback.onLibSecIDSDKResponse(b.getInt(LibSecIDSDKLite.KEY_SECID_ERRCODE), b.getString(LibSecIDSDKLite.KEY_SECID_ERRMSG), b);
                        }
                    }
                });
                try {
                    new Messenger(binder).send(msg);
                } catch (Exception e) {
                    // When the send fails, the callback gets ERR_SECID_UNKOWN with the exception
                    // message and a null bundle.
                    context.unbindService(self);
                    if (callback != null) {
                        callback.onLibSecIDSDKResponse(LibSecIDSDKLite.ERR_SECID_UNKOWN, e.getMessage(), null);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // When bindService returns false, no connection callback follows, so the failure is
        // reported here.
        if (!context.bindService(intent, conn, Context.BIND_AUTO_CREATE) && callback != null) {
            callback.onLibSecIDSDKResponse(LibSecIDSDKLite.ERR_SECID_LAUNCH_FAILED, "无法连接 360ID", null);
        }
    }
}
