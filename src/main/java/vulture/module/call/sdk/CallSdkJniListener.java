package vulture.module.call.sdk;

import android.util.ThreadedHandler;

import com.valvirex.bus.Message2;
import com.valvirex.bus.MessageBus;
import com.valvirex.module.call.data.CallInfo;
import com.valvirex.util.Booleans;

import vulture.module.call.CallModuleProcessor;

/**
 * Receives the call engine's reports (registered with CallSdkJni when built) and passes them on:
 * call and whiteboard states to the processor on the handler's thread, offered calls to the bus
 * as 3003 for CallModule.
 */
public class CallSdkJniListener {
    private final ThreadedHandler handler;
    private final ICallSdkObserver observer;
    private final MessageBus messageBus;

    public CallSdkJniListener(ThreadedHandler handler, CallModuleProcessor processor, MessageBus messageBus) {
        this.handler = handler;
        // The processor is kept only through its ICallSdkObserver methods.
        this.observer = processor;
        this.messageBus = messageBus;
        CallSdkJni.setListener(this);
    }

    public void onCallStateChanged(int callIndex, String state, String reason, String meetingId, String remoteUri, String vcnumber) {
        // Posted rather than called, so the processor runs on the handler's thread and not on the
        // engine's calling thread.
        handler.post(() -> observer.onCallStateChanged(callIndex, state, reason, meetingId, remoteUri, vcnumber));
    }

    /**
     * arg1 is the call index and arg2 the conference-invite flag, as CallModule reads 3003.
     */
    public void onIncomingCall(int callIndex, boolean conferenceInvite, CallInfo callInfo) {
        // Goes to the bus directly, not through the handler. b2i turns the flag into 1 or 0.
        messageBus.post(Message2.obtain(3003, callIndex, Booleans.b2i(conferenceInvite), callInfo));
    }

    public void onWhiteboardStateChanged(String whiteboardInfo) {
        // Posted like call states, so whiteboard reports reach the processor on the same thread.
        handler.post(() -> observer.onWhiteboardStateChanged(whiteboardInfo));
    }

    /**
     * A roster (participant list) update.
     */
    public static class PostRosterInfo {
    }
}
