package com.garvira.sportal.secid;

import static com.garvira.sportal.sdk.SecIDTestSupport.isCurrentTotp;
import static com.garvira.sportal.sdk.SecIDTestSupport.off;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.garvira.sportal.sdk.LibSecIDSDKLite;
import com.garvira.sportal.sdk.VpnTestSupport;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SPSecIDServiceTest {

    /** Another app asks this app's SecID service (bound, through its Messenger) for alice's token, then to authorize a scanned text that is no SecID QR code. */
    @Test
    public void boundServiceAnswersTokenRequests() throws Exception {
        Application app = VpnTestSupport.host();
        int port = VpnTestSupport.gateway().port();
        Properties p = new Properties();
        p.setProperty("username", "alice");
        p.setProperty("password", "alice-id-pass");
        assertEquals(0, off(() -> SPSecID.loginServer(app, "127.0.0.1", port, p)).errcode);

        Messenger service = new Messenger(Robolectric.buildService(SPSecIDService.class).create().get().onBind(new Intent()));
        AtomicReference<Bundle> reply = new AtomicReference<>();
        Message msg = Message.obtain(null, SPSecIDService.MSG_WHAT_SECID_REQUEST);
        Bundle req = new Bundle();
        req.putString(LibSecIDSDKLite.KEY_REQUEST_CMD, LibSecIDSDKLite.REQUEST_CMD_GEN_TOKEN);
        req.putString(LibSecIDSDKLite.KEY_SECID_HOST, "127.0.0.1");
        req.putString(LibSecIDSDKLite.KEY_SECID_PORT, String.valueOf(port));
        req.putString(LibSecIDSDKLite.KEY_SECID_USERNAME, "alice");
        msg.obj = req;
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                reply.set((Bundle) m.obj);
            }
        });
        service.send(msg);
        VpnTestSupport.await(() -> reply.get() != null);

        assertEquals(0, reply.get().getInt(LibSecIDSDKLite.KEY_SECID_ERRCODE));
        byte[] key = {0x48, 0x65, 0x6c, 0x6c, 0x6f, 0x21, (byte) 0xde, (byte) 0xad, (byte) 0xbe, (byte) 0xef};
        assertTrue(isCurrentTotp(reply.get().getString(LibSecIDSDKLite.KEY_TOTP_TOKEN), key, 30, 6));

        reply.set(null);
        req.putString(LibSecIDSDKLite.KEY_REQUEST_CMD, LibSecIDSDKLite.REQUEST_CMD_AUTH_APP);
        req.putString(LibSecIDSDKLite.KEY_SECID_APP_QRCODE, "mailto:alice@corp.example");
        Message scan = Message.obtain(null, SPSecIDService.MSG_WHAT_SECID_REQUEST);
        scan.obj = req;
        scan.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> {
            reply.set((Bundle) m.obj);
            return true;
        }));
        service.send(scan);
        VpnTestSupport.await(() -> reply.get() != null);
        assertEquals(SPSecID.SECID_UNRECOGOIZE_QRCODE, reply.get().getInt(LibSecIDSDKLite.KEY_SECID_ERRCODE));
    }
}
