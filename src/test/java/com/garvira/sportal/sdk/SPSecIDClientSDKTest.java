/*
 * Logs in to a local test gateway through two one-time-password client SDKs and checks their
 * tokens against a TOTP reference from the test helpers. The first test does a password plus
 * SMS-code login and watches the token change at its short time step. It then clears the cached
 * session box by reflection to check that initialize restores the login from storage. The second
 * test logs in through the other SDK, asks for a token, an auth code and an unbind, changes the
 * password and back, and logs out. Every SDK call is wrapped in off.
 */
package com.garvira.sportal.sdk;

import static com.garvira.sportal.sdk.SecIDTestSupport.isCurrentTotp;
import static com.garvira.sportal.sdk.SecIDTestSupport.lastCode;
import static com.garvira.sportal.sdk.SecIDTestSupport.off;
import static com.garvira.sportal.sdk.SecIDTestSupport.totp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garvira.sportal.secid.SPSecIDSessionBox;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.gateway.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SPSecIDClientSDKTest {
    /** The RFC 6238 test secret; carol's TOTP key in the gateway's data (base32), 8 digits, step 2 s. */
    private static final byte[] CAROL_KEY = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
    /** alice's key, JBSWY3DPEHPK3PXP in base32: 6 digits, step 30 s. */
    private static final byte[] ALICE_KEY = {0x48, 0x65, 0x6c, 0x6c, 0x6f, 0x21, (byte) 0xde, (byte) 0xad, (byte) 0xbe, (byte) 0xef};

    private Application app;
    private GatewayStandIn gateway;

    @Before
    public void setUp() throws Exception {
        app = VpnTestSupport.host();
        gateway = VpnTestSupport.gateway();
    }

    private SPSecIDClientSDK.Result login(Properties p) throws Exception {
        // Each call is a separate login request, so one Properties object can be updated and sent
        // again between steps.
        return off(() -> SPSecIDClientSDK.login("127.0.0.1", gateway.port(), p));
    }

    /**
     * Fails the test unless generation succeeds, then returns the OTP property from the result.
     */
    private String token() throws Exception {
        SPSecIDClientSDK.Result r = off(SPSecIDClientSDK::generateToken);
        assertEquals(SPSecIDClientSDK.RESULT_SUCCESS, r.errorCode);
        return r.data.getProperty(SPSecIDClientSDK.RESPONSE_OTP);
    }

    @Test
    public void loginWithSmsCodeGivesStandardTotpTokens() throws Exception {
        // Checks the reference helper itself, at 59 s with a 30 s step and 8 digits, before
        // relying on it.
        assertEquals("94287082", totp(CAROL_KEY, 59, 30, 8));  // the reference meets RFC 6238's vector
        // With no stored login, initialize reports that a login is needed.
        assertEquals(SPSecIDClientSDK.RESULT_NEED_LOGIN, off(() -> SPSecIDClientSDK.initialize(app)).errorCode);

        Properties p = new Properties();
        p.setProperty(SPSecIDClientSDK.PROPERTIES_USERNAME, "carol");
        p.setProperty(SPSecIDClientSDK.PROPERTIES_USERPASS, "carol-id-pass");
        // The password alone is not enough for this user. The gateway sends a code, which it
        // records in its log.
        assertEquals(SPSecIDClientSDK.RESULT_NEED_SMS, login(p).errorCode);
        String code = lastCode(gateway.log(), "carol");
        // Picks a wrong code that is sure to differ from the real one: 000000, or 111111 if the
        // real code is 000000.
        p.setProperty(SPSecIDClientSDK.PROPERTIES_SMS_CODE, code.equals("000000") ? "111111" : "000000");
        assertEquals("短信验证码错误或失效", login(p).errorMessage);
        p.setProperty(SPSecIDClientSDK.PROPERTIES_SMS_CODE, code);
        assertEquals(SPSecIDClientSDK.RESULT_SUCCESS, login(p).errorCode);

        String first = token();
        // Compares against the current time with a 2 s step and 8 digits.
        assertTrue(isCurrentTotp(first, CAROL_KEY, 2, 8));
        String next = first;
        // Polls every 200 ms for up to 5 s until the token changes; with a 2 s step, a change is
        // due within about 2 s.
        for (long end = System.currentTimeMillis() + 5000; next.equals(first) && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            next = token();
        }
        assertNotEquals(first, next);
        assertTrue(isCurrentTotp(next, CAROL_KEY, 2, 8));
        // after a restart the stored (encrypted) login is read back and its tokens refreshed
        Field box = SPSecIDSessionBox.class.getDeclaredField("mInstance");
        box.setAccessible(true);
        box.set(null, null);
        assertEquals(SPSecIDClientSDK.RESULT_SUCCESS, off(() -> SPSecIDClientSDK.initialize(app)).errorCode);
        assertTrue(isCurrentTotp(token(), CAROL_KEY, 2, 8));
    }

    /**
     * kv alternates keys and values, so ("package_name", name) becomes one property.
     */
    private static JSONObject request(Application app, String reqid, String... kv) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i < kv.length; i += 2) {
            p.setProperty(kv[i], kv[i + 1]);
        }
        // Sends the request id with these properties and returns the JSON reply.
        return off(() -> SPSecIDTianjiSDK.request(app, reqid, p));
    }

    @Test
    public void tianjiLoginRequestsPasswordAndLogout() throws Exception {
        Properties p = new Properties();
        // Host and port use plain string keys, while username and password use the SDK's
        // constants.
        p.setProperty("server_host", "127.0.0.1");
        p.setProperty("server_port", String.valueOf(gateway.port()));
        p.setProperty(SPSecIDTianjiSDK.PROPERTIES_USERNAME, "alice");
        p.setProperty(SPSecIDTianjiSDK.PROPERTIES_USERPASS, "alice-id-pass");
        assertEquals(0, off(() -> SPSecIDTianjiSDK.login(app, p)).getInt("errcode"));

        // This user's tokens use a 30 s step and 6 digits.
        assertTrue(isCurrentTotp(request(app, "get_otp").getString("otp"), ALICE_KEY, 30, 6));
        String authcode = request(app, "get_authcode", "package_name", app.getPackageName()).getString("authcode");
        // The gateway log must show that the returned auth code was issued to this user.
        assertTrue(gateway.log().contains("auth code " + authcode + " for oa to alice"));
        assertEquals(0, request(app, "unbind").getInt("errcode"));
        assertTrue(gateway.log().contains("device tablet-0001 unbound from alice"));

        // A wrong old password gives this nonzero error code.
        assertEquals(0x01000425, off(() -> SPSecIDTianjiSDK.resetPassword(app, "not-the-password", "alice-new-pass")).getInt("errcode"));
        assertEquals(0, off(() -> SPSecIDTianjiSDK.resetPassword(app, "alice-id-pass", "alice-new-pass")).getInt("errcode"));
        // Changes the password back so the gateway's data is as it was for the other tests.
        assertEquals(0, off(() -> SPSecIDTianjiSDK.resetPassword(app, "alice-new-pass", "alice-id-pass")).getInt("errcode"));

        assertEquals(0, off(() -> SPSecIDTianjiSDK.logout(app)).getInt("errcode"));
        // After logout, the same request returns an error message instead of a token.
        assertEquals("用户未登录", request(app, "get_otp").getString("errmsg"));
    }
}
