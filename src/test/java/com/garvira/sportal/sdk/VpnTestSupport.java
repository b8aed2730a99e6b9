package com.garvira.sportal.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.garvira.comm.app.SPApplication;
import com.garvira.sportal.sdk.auth.SPAuthSDKTask;
import com.garvira.sportal.service.PortalSession;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import standin.gateway.GatewayStandIn;

/** Sets the SDK up the way a host app does, against one gateway stand-in per process. */
public final class VpnTestSupport {
    private static GatewayStandIn gateway;

    public static synchronized GatewayStandIn gateway() throws Exception {
        if (gateway == null) {
            gateway = GatewayStandIn.start();
        }
        return gateway;
    }

    /** A fresh host process: mounted storage, SPApplication set up, no session left over. */
    public static Application host() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Field f = PortalSession.class.getDeclaredField("_instance");
        f.setAccessible(true);
        f.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        SPApplication.spInitApp(app);
        return app;
    }

    public static Properties params(String user, String password) throws Exception {
        Properties p = new Properties();
        p.setProperty(SPVPNClient.PARAM_VPN_HOST, "127.0.0.1");
        p.setProperty(SPVPNClient.PARAM_VPN_PORT, String.valueOf(gateway().port()));
        p.setProperty(SPVPNClient.PARAM_AUTH_USERNAME, user);
        p.setProperty(SPVPNClient.PARAM_AUTH_PASSWORD, password);
        return p;
    }

    /** Login messages as "id:text", in order. */
    public static List<String> login(Application app, Properties p) throws Exception {
        final List<String> messages = new CopyOnWriteArrayList<>();
        SPVPNClient.login(app, p, (id, text) -> messages.add(id + ":" + text));
        await(() -> !messages.isEmpty() && !pending());
        return messages;
    }

    /** Whether the login task still waits for a gateway reply (a code request, say). */
    @SuppressWarnings("unchecked")
    private static boolean pending() throws Exception {
        Field f = SPVPNClient.class.getDeclaredField("mAuthTask");
        f.setAccessible(true);
        SPAuthSDKTask task = ((AtomicReference<SPAuthSDKTask>) f.get(null)).get();
        return task != null && task.isPending();
    }

    /** Runs the main looper (where the SDK posts its callbacks) until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
