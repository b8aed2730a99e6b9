/*
 * Feeds CallModuleProcessor a run of call-state changes and checks the CallSession reports it
 * posts as bus type 3004, each formatted as index, direction, state and disconnect reason. A
 * change is reported only for a call the processor already tracks, except a disconnect, which is
 * reported for any call. After the disconnects no session remains.
 */
package vulture.module.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.valvirex.bus.MessageBus;
import com.valvirex.module.call.data.CallInfo;
import com.valvirex.module.call.data.CallSession;
import com.valvirex.sdk.module.config.SoftConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallModuleProcessorTest {

    @Test
    public void callStatesAreReportedForKnownCallsAndDisconnectsAlways() {
        Application app = RuntimeEnvironment.getApplication();
        MessageBus bus = new MessageBus();
        List<String> reports = new ArrayList<>();
        bus.observe(3004).subscribe(m -> {
            CallSession s = (CallSession) m.getObject();
            reports.add(s.callIndex + " " + s.direction + " " + s.getState() + " " + s.getDisconnectReason());
        });
        CallModuleProcessor processor = new CallModuleProcessor(app, bus, null, new SoftConfig(app, null), null);

        // Call 7 is tracked up front as incoming, which the reports show as direction 1, with a
        // null reason while connected.
        processor.addIncomingSession(7, new CallInfo("bob", 0, "Bob", "10000002"));
        processor.onCallStateChanged(7, "CALL_STATE_CONNECTED", "", "m1", "bob", "10000002");
        // Call 8 was never added, so its connect produces no report.
        processor.onCallStateChanged(8, "CALL_STATE_CONNECTED", "", "m2", "carol", "10000003");
        processor.onCallStateChanged(7, "CALL_STATE_DISCONNECTED", "PEER_HANGUP", "m1", "bob", "10000002");
        // Unknown call 9 is still reported on disconnect, with direction 0 and its reason.
        processor.onCallStateChanged(9, "CALL_STATE_DISCONNECTED", "TIMEOUT", "m3", "dan", "10000004");

        assertEquals(Arrays.asList("7 1 CALL_STATE_CONNECTED null", "7 1 CALL_STATE_DISCONNECTED PEER_HANGUP",
                "9 0 CALL_STATE_DISCONNECTED TIMEOUT"), reports);
        assertFalse(processor.hasSessions());
    }
}
