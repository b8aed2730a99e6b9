/*
 * Checks that a logged-in PortalSession survives a simulated process restart and is dropped once
 * the package's lastUpdateTime changes. relaunch clears the static singleton by reflection and
 * calls restore, so only what was persisted comes back. The test switches persistence on, and
 * tearDown cleans up and switches it off again so that later tests start without a saved session.
 */
package com.garvira.sportal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.garvira.comm.app.SPApplication;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPUserInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PortalSessionTest {
    /**
     * This is a 64-character hex ticket, compared verbatim after the restore.
     */
    private static final String TICKET = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /** A new process: the singleton is gone, the files are not. */
    private static PortalSession relaunch(Application app) throws Exception {
        Field f = PortalSession.class.getDeclaredField("_instance");
        f.setAccessible(true);
        // Nulling the static field makes restore act as it would in a new process.
        f.set(null, null);
        return PortalSession.restore(app);
    }

    @After
    public void tearDown() {
        PortalSession.instance(null).cleanup();
        // The test switches persistence on, and this switches it off again for the tests that
        // follow.
        PortalSession.disablePersist = true;
    }

    @Test
    public void sessionIsRestoredUntilTheAppIsUpdated() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        SPApplication.spInitApp(app);
        PackageInfo pkg = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The saved session is tied to this value. Raising it to 2000 later makes restore report
        // no login.
        pkg.lastUpdateTime = 1000L;
        PortalSession.disablePersist = false;

        PortalSession ps = relaunch(app);
        PortalSession.setVpnAddress("127.0.0.1", 4433, "gw.example");
        ps.username = "alice";
        ps.password = "alice-pass";
        ps.setUserdata(SPUserDataInfo.fromBrokerJSON(new JSONObject("{'uid':1001,'services':[{'id':12,'name':'Mail',"
                + "'access':0,'hostname':'mail.intra.example','ip':'127.0.0.1','port':'T:143-143'}]}")));
        ps.setLogin(SPUserInfo.fromBrokerJSON(new JSONObject("{'uid':1001,'username':'alice','ticket':'" + TICKET + "'}")), null);
        // The address is changed after login yet the restored port is 4433, not 8443. So restore
        // returns the address saved with the login.
        PortalSession.setVpnAddress("127.0.0.2", 8443, "");

        PortalSession restored = relaunch(app);
        assertTrue(restored.isLogin());
        assertEquals(TICKET, restored.me().ticketstr);
        assertEquals("alice", restored.username);
        assertEquals("alice-pass", restored.password);
        assertEquals(4433, PortalSession.vpnPort());
        // The restored userdata still has the single service built from the broker JSON.
        assertEquals("Mail", restored.userdata().proxySvcList.get(0).name);

        pkg.lastUpdateTime = 2000L;
        assertFalse(relaunch(app).isLogin());
    }
}
