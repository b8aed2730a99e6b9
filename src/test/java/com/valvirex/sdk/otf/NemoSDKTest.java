/*
 * Runs NemoSDK's login, outgoing and created calls, incoming offers and whiteboard sharing under
 * Robolectric, and reads the results from the SDK's message bus. setUp initialises the SDK with
 * the application and subscribes to message type 3004, whose objects are cast to CallSession; each
 * one is copied into a queue so that a later check sees the state as it was when posted.
 * CallSdkJni works both ways: tests make it raise incoming calls or share a whiteboard, and read
 * back what a call was started with. BusProbe waits for conditions or collects the messages of
 * chosen types.
 */
package com.valvirex.sdk.otf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import com.valvirex.bus.BusProbe;
import com.valvirex.bus.Message2;
import com.valvirex.module.call.data.CallSession;
import com.valvirex.sdk.model.WhiteBoardOpMessage;
import com.valvirex.util.JsonUtil;
import com.valvirex.ws.WhiteBoardServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import vulture.module.call.sdk.CallSdkJni;

/**
 * The SDK's jobs as a host runs them through NemoSDK: login, meetings, incoming calls and the
 * whiteboard; the call engine and the video service are the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NemoSDKTest {
    private final NemoSDK sdk = NemoSDK.getInstance();
    private final LinkedBlockingQueue<CallSession> states = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        sdk.init(RuntimeEnvironment.getApplication(), Activity.class);
        // the session object changes later, so each report is copied as it comes
        sdk.getMessageBus().observe(3004).subscribe(m -> {
            CallSession s = (CallSession) m.getObject();
            // Only the fields the tests read are copied: call index, remote URI, direction, call
            // mode, state and disconnect reason.
            CallSession copy = new CallSession(s.callIndex, s.getRemoteUri(), s.direction, s.getCallMode());
            copy.setState(s.getState());
            copy.setDisconnectReason(s.getDisconnectReason());
            states.add(copy);
        });
    }

    /**
     * It waits up to five seconds; on a timeout the state is null, so the assertion fails naming
     * the expected state instead of throwing a NullPointerException.
     */
    private CallSession nextState(String expected) throws InterruptedException {
        CallSession state = states.poll(5, TimeUnit.SECONDS);
        assertEquals(expected, state == null ? null : state.getState());
        return state;
    }

    private String login(String name, String externalId) throws InterruptedException {
        // Either callback branch fills this, with the call number on success or with failed and
        // the code, and BusProbe.await blocks until one has.
        AtomicReference<String> result = new AtomicReference<>();
        sdk.loginExternalAccount(name, externalId, new ConnectNemoCallback() {
            @Override
            public void onSuccess(LoginResponseData data, boolean isDetectingNetworkTopology) {
                result.set(data.getCallNumber());
            }

            @Override
            public void onFailed(int code) {
                result.set("failed " + code);
            }

            @Override
            public void onNetworkTopologyDetectionFinished(LoginResponseData data) {
            }
        });
        BusProbe.await(() -> result.get() != null);
        return result.get();
    }

    private Intent nextOffer() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<Intent> offer = new AtomicReference<>();
        // updateAndGet keeps the first intent found, since each read of getNextStartedActivity
        // removes that intent from the shadow's record.
        BusProbe.await(() -> offer.updateAndGet(i -> i != null ? i : shadowOf(app).getNextStartedActivity()) != null);
        return offer.get();
    }

    @Test
    public void loginGivesCallNumberThatCallsCarryAsCaller() throws Exception {
        String number = login("Alice", "13800000001");
        // The call number that login returns must be exactly eight digits.
        assertTrue(number, number.matches("\\d{8}"));

        sdk.makeCall("90000001", "secret");
        int callIndex = nextState("CALL_STATE_CONNECTING").callIndex;
        // For a call index, CallSdkJni.call returns what the engine was started with: the number,
        // the password, then the extConfig JSON.
        String[] call = CallSdkJni.call(callIndex);
        assertEquals("90000001", call[0]);
        assertEquals("secret", call[1]);
        // The password goes only as its own argument; extConfig carries the caller's number and
        // neither password nor callee_uri.
        Map<?, ?> extConfig = JsonUtil.toObject(call[2], Map.class);
        assertEquals(number, extConfig.get("caller_number"));
        assertFalse(extConfig.containsKey("password"));
        assertFalse(extConfig.containsKey("callee_uri"));
    }

    @Test
    public void createdMeetingIsConnectedAndJoinedAgainUntilHangUp() throws Exception {
        login("Alice", "13800000001");
        sdk.createMeeting("Weekly", "123");
        nextState("CALL_STATE_CONNECTING");
        CallSession created = nextState("CALL_STATE_CONNECTED");
        // The meeting password reaches the engine as the password argument, and the subject
        // reaches it as meeting_subject inside extConfig.
        assertEquals("123", CallSdkJni.call(created.callIndex)[1]);
        assertEquals("Weekly", JsonUtil.toObject(CallSdkJni.call(created.callIndex)[2], Map.class).get("meeting_subject"));
        sdk.hangup();
        // A hangup by the host is reported with the reason CANCEL.
        assertEquals("CANCEL", nextState("CALL_STATE_DISCONNECTED").getDisconnectReason());

        // The created meeting's remote URI works as a number to dial, so the same meeting connects
        // again with its password.
        sdk.makeCall(created.getRemoteUri(), "123");
        nextState("CALL_STATE_CONNECTING");
        assertEquals(created.getRemoteUri(), nextState("CALL_STATE_CONNECTED").getRemoteUri());
        sdk.hangup();
        nextState("CALL_STATE_DISCONNECTED");
    }

    @Test
    public void incomingCallIsOfferedAndRefusedOrAnswered() throws Exception {
        // incomingCall returns the new call's index, which the offer intent repeats along with the
        // caller's name and number.
        int first = CallSdkJni.incomingCall("Bob", "10000002");
        Intent offer = nextOffer();
        assertTrue(offer.getBooleanExtra("isIncomingCall", false));
        assertEquals(first, offer.getIntExtra("callIndex", -1));
        assertEquals("Bob", offer.getStringExtra("callerName"));
        assertEquals("10000002", offer.getStringExtra("callerNumber"));
        // Answering with false refuses the call, which is reported as a disconnect with the reason
        // busy.
        sdk.answerCall(first, false);
        assertEquals("busy", nextState("CALL_STATE_DISCONNECTED").getDisconnectReason());

        int second = CallSdkJni.incomingCall("Carol", "10000003");
        sdk.answerCall(nextOffer().getIntExtra("callIndex", -1), true);
        CallSession answered = nextState("CALL_STATE_CONNECTED");
        assertEquals(second, answered.callIndex);
        // The answered session has direction 1, and the test expects this for a call that came in.
        assertEquals(1, answered.direction);

        // while in a call a new one is not offered: the bus says busy (3201)
        BusProbe busy = new BusProbe(sdk.getMessageBus(), 3201);
        int third = CallSdkJni.incomingCall("Dan", "10000004");
        // The busy message's arg1 is the index of the call turned away, and no offer activity is
        // started for it.
        assertEquals(third, busy.next().getArg1());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aCallArrivingWhileAnotherIsOfferedIsBusyAndTheOfferedOneIsAnsweredAsItself() throws Exception {
        BusProbe busy = new BusProbe(sdk.getMessageBus(), 3201);
        int first = CallSdkJni.incomingCall("Erin", "10000005");
        nextOffer();
        int second = CallSdkJni.incomingCall("Finn", "10000006");
        assertEquals(second, busy.next().getArg1());
        // Erin's index is answered while Finn's call was turned away as busy, and the connected
        // session must be Erin's.
        sdk.answerCall(first, true);
        assertEquals(first, nextState("CALL_STATE_CONNECTED").callIndex);
        assertEquals("10000005", CallSdkJni.call(first)[0]); // the engine accepted Erin's call
    }

    @Test
    public void whiteboardOfACallOpensTheSocketAndItsMessagesReachTheBus() throws Exception {
        // try-with-resources closes the whiteboard server when the test ends, even when it fails.
        try (WhiteBoardServer server = new WhiteBoardServer()) {
            String stroke = "{\"type\":1,\"points\":[0,0,10,10]}";
            // The stroke is drawn before the whiteboard is shared, yet 15005 later delivers it, so
            // the server passes earlier strokes to a client that connects.
            server.draw(stroke);
            login("Alice", "13800000001");
            sdk.makeCall("90000002", "");
            int callIndex = nextState("CALL_STATE_CONNECTING").callIndex;
            // Only types 15001 and 15005 are collected here.
            BusProbe board = new BusProbe(sdk.getMessageBus(), 15001, 15005);

            CallSdkJni.shareWhiteboard(callIndex, server.url());
            Message2 opened = board.next(15001);
            // The 15001 object is JSON for a WhiteBoardOpMessage, and its url must be wb/0.
            assertEquals("wb/0", JsonUtil.toObject((String) opened.getObject(), WhiteBoardOpMessage.class).getUrl());
            // Right after the 15001 message, no other collected message may have come yet.
            assertTrue(board.quiet());
            // The 200 ms sleep gives the socket time to get the stroke, which then arrives as a
            // 15005 message whose object is a one-element list.
            SystemClock.sleep(200);
            assertEquals(Collections.singletonList(stroke), board.next(15005).getObject());
        }
    }

    @Test
    public void endingACallClosesItsWhiteboard() throws Exception {
        try (WhiteBoardServer server = new WhiteBoardServer()) {
            login("Alice", "13800000001");
            sdk.makeCall("90000002", "");
            int callIndex = nextState("CALL_STATE_CONNECTING").callIndex;
            BusProbe board = new BusProbe(sdk.getMessageBus(), 15001, 15003, 15005);
            CallSdkJni.shareWhiteboard(callIndex, server.url());
            board.next(15001);
            // Ending the call stops its whiteboard, so 15003 must come before the server draws
            // again.
            sdk.hangup();
            board.next(15003);
            server.draw("{\"type\":1,\"points\":[0,0,10,10]}");
            assertTrue(board.quiet()); // the socket is closed: the stroke reaches nobody
        }
    }
}
