/*
 * Checks device registration and the user check that follows it. The first authDevice call must
 * answer with error code 0, a 64-character lowercase hex token and the registered hint, and must
 * leave isValidated true. A second call must return the same token without the gateway logging
 * another registration. After a gesture password is set, protect starts the pass activity, and
 * drawing that password on its dialog must report flag 1, code 2 and finish the activity.
 */
package com.garvira.sportal.secid.uniq;

import static com.garvira.sportal.sdk.gesture.GestureTestSupport.draw;
import static com.garvira.sportal.sdk.gesture.GestureTestSupport.pad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.ViewGroup;

import com.garvira.sportal.sdk.VpnTestSupport;
import com.garvira.sportal.sdk.gesture.SPGestureData;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SPUniqueIDTest {

    @Test
    public void deviceIsRegisteredOnceAndItsUserChecked() throws Exception {
        Application app = VpnTestSupport.host();
        int port = VpnTestSupport.gateway().port();
        // A CopyOnWriteArrayList lets the callback append from whichever thread delivers it while
        // await polls the size.
        List<String> answers = new CopyOnWriteArrayList<>();
        // The three values are joined with ':' so that one regex can check the whole answer, and
        // split(":")[1] can pick out the token.
        SPUniqueID.Callback cb = (errcode, token, hint) -> answers.add(errcode + ":" + token + ":" + hint);
        SPUniqueID.authDevice(app, "127.0.0.1", port, new Properties(), cb);
        VpnTestSupport.await(() -> answers.size() == 1);
        // The answer itself is the failure message, so a mismatch shows what came back.
        assertTrue(answers.get(0), answers.get(0).matches("0:[0-9a-f]{64}:设备已登记") && SPUniqueID.isValidated());
        // This is the baseline count of registration lines in the gateway log.
        long registered = VpnTestSupport.gateway().log().stream().filter(l -> l.endsWith(" registered")).count();
        SPUniqueID.authDevice(app, "127.0.0.1", port, new Properties(), cb);  // still valid: no new request
        VpnTestSupport.await(() -> answers.size() == 2);
        assertEquals(answers.get(0).split(":")[1], answers.get(1).split(":")[1]);
        // The count is unchanged, so the second authDevice did not register the device again.
        assertEquals(registered, VpnTestSupport.gateway().log().stream().filter(l -> l.endsWith(" registered")).count());

        SPGestureData.setPassword(app, "1478");
        List<String> results = new CopyOnWriteArrayList<>();
        SPUniqueIDProtection.protect(app, 1, (flag, code) -> results.add(flag + ":" + code));
        // protect only records a started intent under Robolectric. Building the activity from that
        // intent and calling setup runs it to resumed.
        ActivityController<SPUniqueIDPassActvity> check = Robolectric.buildActivity(SPUniqueIDPassActvity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // The first child of the latest dialog's content view holds the pattern pad that the
        // password is traced on.
        draw(pad(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)), "1478");
        // Comparing the whole list also proves the callback fired exactly once.
        assertEquals(List.of("1:2"), results);
        assertTrue(check.get().isFinishing());
    }
}
