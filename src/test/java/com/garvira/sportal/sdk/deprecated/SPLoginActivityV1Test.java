package com.garvira.sportal.sdk.deprecated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.sportal.sdk.VpnTestSupport;
import com.garvira.sportal.service.PortalSession;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.gateway.GatewayStandIn;

/** The older clients: their login screen and SDK entry, on the gateway's agent protocol. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SPLoginActivityV1Test {
    private Application app;
    private GatewayStandIn gateway;

    @Before
    public void setUp() throws Exception {
        app = VpnTestSupport.host();
        gateway = VpnTestSupport.gateway();
        PortalSession.instance(app);
        setVpnPort(gateway.port());
    }

    /** From the main thread the SDK hands the address on in a thread of its own; a worker's call lands before it returns. */
    private static void setVpnPort(int port) throws InterruptedException {
        Thread worker = new Thread(() -> PortalSession.setVpnAddress("127.0.0.1", port, "", true));
        worker.start();
        worker.join();
    }

    @Test
    public void loginScreenShowsTheGatewaysErrorThenLogsIn() throws Exception {
        Activity login = Robolectric.buildActivity(SPLoginActivityV1.class).setup().get();
        View root = login.getWindow().getDecorView();
        VpnTestSupport.await(() -> ((TextView) SPResourseKit.findViewByName(root, "sportal_login_txt_authsvr")).length() > 0
                && SPResourseKit.findViewByName(root, "sportal_login_btn_login").isEnabled());
        ((EditText) SPResourseKit.findViewByName(root, "sportal_login_edit_username")).setText("alice");
        ((EditText) SPResourseKit.findViewByName(root, "sportal_login_edit_password")).setText("wrong");
        SPResourseKit.findViewByName(root, "sportal_login_btn_login").performClick();
        VpnTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("用户名或密码错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) SPResourseKit.findViewByName(root, "sportal_login_edit_password")).setText("alice-pass");
        SPResourseKit.findViewByName(root, "sportal_login_btn_login").performClick();
        VpnTestSupport.await(login::isFinishing);
        assertEquals("alice", shadowOf(login).getResultIntent().getStringExtra("vpn_username"));
        assertEquals(3, SPSDKClientV1.getServiceList().size());
    }

    @Test
    public void loginScreenCanBeRetriedAfterTheGatewayWasUnreachable() throws Exception {
        setVpnPort(1); // nothing listens on port 1 of this machine
        Activity login = Robolectric.buildActivity(SPLoginActivityV1.class).setup().get();
        View root = login.getWindow().getDecorView();
        VpnTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(SPResourseKit.findViewByName(root, "sportal_login_edit_username").isEnabled());
        assertTrue(SPResourseKit.findViewByName(root, "sportal_login_btn_login").isEnabled());

        setVpnPort(gateway.port());
        ((EditText) SPResourseKit.findViewByName(root, "sportal_login_edit_username")).setText("alice");
        ((EditText) SPResourseKit.findViewByName(root, "sportal_login_edit_password")).setText("alice-pass");
        SPResourseKit.findViewByName(root, "sportal_login_btn_login").performClick();
        VpnTestSupport.await(login::isFinishing);
        assertEquals("alice", shadowOf(login).getResultIntent().getStringExtra("vpn_username"));
    }

    @Test
    public void sdkLogsInAndOut() throws Exception {
        Properties p = VpnTestSupport.params("alice", "alice-pass");
        List<Integer> messages = new CopyOnWriteArrayList<>();
        SPSDKClientV1.login(app, p, (id, text) -> messages.add(id));
        VpnTestSupport.await(() -> !messages.isEmpty());
        assertEquals(List.of(SPSDKClientV1.MSGID_LOGIN_SUCC), messages);
        assertTrue(PortalSession.instance(app).isLogin());

        SPSDKClientV1.logout();
        assertFalse(PortalSession.instance(app).isLogin());
        VpnTestSupport.await(() -> gateway.log().contains("agent logout alice"));
    }

    @Test
    public void sdkLoginWithoutParamsFailsOnTheStoredDefaultsThenLogsInWithParams() throws Exception {
        List<Integer> messages = new CopyOnWriteArrayList<>();
        SPSDKClientV1.login(app, (Properties) null, (id, text) -> messages.add(id));
        VpnTestSupport.await(() -> !messages.isEmpty());
        assertEquals(List.of(SPSDKClientV1.MSGID_LOGIN_FAIL), messages);

        messages.clear();
        SPSDKClientV1.login(app, VpnTestSupport.params("alice", "alice-pass"), (id, text) -> messages.add(id));
        VpnTestSupport.await(() -> !messages.isEmpty());
        assertEquals(List.of(SPSDKClientV1.MSGID_LOGIN_SUCC), messages);
        SPSDKClientV1.logout();
    }
}
