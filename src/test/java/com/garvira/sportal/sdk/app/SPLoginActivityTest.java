package com.garvira.sportal.sdk.app;

import static com.garvira.sportal.sdk.SecIDTestSupport.lastCode;
import static com.garvira.sportal.sdk.SecIDTestSupport.off;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.sportal.sdk.LibSecIDSDKLite;
import com.garvira.sportal.sdk.VpnTestSupport;
import com.garvira.sportal.secid.SPSecID;
import com.garvira.sportal.secid.SPSecIDController;
import com.garvira.sportal.service.PortalSession;

import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.gateway.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SPLoginActivityTest {
    private Application app;
    private GatewayStandIn gateway;
    private Activity login;

    @Before
    public void setUp() throws Exception {
        app = VpnTestSupport.host();
        gateway = VpnTestSupport.gateway();
        PortalSession.instance(app);
        PortalSession.setVpnAddress("127.0.0.1", gateway.port(), "", true);
        login = Robolectric.buildActivity(SPLoginActivity.class).setup().get();
        VpnTestSupport.await(() -> view("sportal_login_btn_login").isEnabled() && ((TextView) view("sportal_login_txt_authsvr")).length() > 0);
    }

    private View view(String name) {
        return SPResourseKit.findViewByName(login.getWindow().getDecorView(), name);
    }

    private void installIdApp() {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.esg360.id";
        shadowOf(app.getPackageManager()).installPackage(pkg);
        ComponentName home = new ComponentName(pkg.packageName, "com.garvira.secid.activity.HomeActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, new IntentFilter(Intent.ACTION_MAIN));
    }

    private void awaitLoggedIn() throws Exception {
        VpnTestSupport.await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("alice", shadowOf(login).getResultIntent().getStringExtra("vpn_username"));
        assertTrue(PortalSession.instance(app).isLogin());
    }

    @Test
    public void passwordLoginShowsTheGatewaysErrorThenLogsIn() throws Exception {
        ((EditText) view("sportal_login_edit_username")).setText("alice");
        ((EditText) view("sportal_login_edit_password")).setText("wrong");
        view("sportal_login_btn_login").performClick();
        VpnTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("用户名或密码错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) view("sportal_login_edit_password")).setText("alice-pass");
        view("sportal_login_btn_login").performClick();
        awaitLoggedIn();
    }

    /** The QR code goes to the 360ID app, which (as SPSecIDController does for it) confirms it for its user. */
    @Test
    public void qrCodeLoginConfirmedBy360ID() throws Exception {
        Properties id = new Properties();
        id.setProperty("username", "alice");
        id.setProperty("password", "alice-id-pass");
        assertEquals(0, off(() -> SPSecID.loginServer(app, "127.0.0.1", gateway.port(), id)).errcode);
        confirmQrCode();
        awaitLoggedIn();
    }

    /** carol has a SecID account but none on the VPN: the gateway refuses her confirmed QR code. */
    @Test
    public void qrCodeConfirmedByAUserWithoutVpnAccountIsRefused() throws Exception {
        Properties id = new Properties();
        id.setProperty("username", "carol");
        id.setProperty("password", "carol-id-pass");
        off(() -> SPSecID.loginServer(app, "127.0.0.1", gateway.port(), id));
        id.setProperty("check_code_sms", lastCode(gateway.log(), "carol"));
        assertEquals(0, off(() -> SPSecID.loginServer(app, "127.0.0.1", gateway.port(), id)).errcode);
        confirmQrCode();
        VpnTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("用户名或密码错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** A 360ID answer reaching a screen that fetched no QR code (one recreated meanwhile, say) is ignored. */
    @Test
    public void qrCodeAnswerWithoutAFetchedQrCodeIsIgnored() throws Exception {
        shadowOf(login).callOnActivityResult(LibSecIDSDKLite.REQUEST_CODE_AUTH_APP, Activity.RESULT_OK, new Intent());
        ((EditText) view("sportal_login_edit_username")).setText("alice");
        ((EditText) view("sportal_login_edit_password")).setText("alice-pass");
        view("sportal_login_btn_login").performClick();
        awaitLoggedIn();
    }

    private void confirmQrCode() throws Exception {
        installIdApp();
        view("sportal_login_img_mode_qrcode").performClick();
        VpnTestSupport.await(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(LibSecIDSDKLite.REQUEST_CODE_AUTH_APP, started.requestCode);
        Bundle answer = (Bundle) off(() -> SPSecIDController.request(app, started.intent.getExtras()));
        assertEquals(0, answer.getInt(LibSecIDSDKLite.KEY_SECID_ERRCODE));
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
    }

    /** Without the 360ID app the request says so; with it, the token it returns fills the password. */
    @Test
    public void tokenButtonAsksThe360IDApp() {
        assertEquals(LibSecIDSDKLite.ERR_SECID_LAUNCH_FAILED, LibSecIDSDKLite.generateToken(login, "", 443, "", true));
        installIdApp();
        view("sportal_login_btn_secid").performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(LibSecIDSDKLite.REQUEST_CODE_GEN_TOKEN, started.requestCode);
        assertEquals(LibSecIDSDKLite.REQUEST_CMD_GEN_TOKEN, started.intent.getStringExtra(LibSecIDSDKLite.KEY_REQUEST_CMD));
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(LibSecIDSDKLite.KEY_TOTP_TOKEN, "428113"));
        assertEquals("428113", ((EditText) view("sportal_login_edit_password")).getText().toString());
    }
}
