// Stand-in for the native call engine's JNI bridge (there is no native library).
package vulture.module.call.sdk;

import android.content.res.AssetManager;

import com.valvirex.module.call.data.CallInfo;
import com.valvirex.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the native call engine's JNI bridge (there is no native library). It numbers the
 * calls, keeps what each call was started with, and reports call states to the registered
 * CallSdkJniListener as the far end would. incomingCall and shareWhiteboard play a far end that
 * calls this device or starts a whiteboard in a call.
 */
public final class CallSdkJni {
    private static final AtomicInteger lastIndex = new AtomicInteger();
    private static final Map<Integer, String[]> calls = new ConcurrentHashMap<>();
    private static final Set<Integer> boards = ConcurrentHashMap.newKeySet();
    private static volatile CallSdkJniListener listener;

    private CallSdkJni() {
    }

    /** The stand-in has no face detection model to load. */
    public static void initFaceDetectModel(AssetManager assets) {
    }

    public static void setListener(CallSdkJniListener callbacks) {
        listener = callbacks;
    }

    static int generateCallIndex() {
        return lastIndex.incrementAndGet();
    }

    static void started(int callIndex, String number, String password, String extConfig) {
        calls.put(callIndex, new String[]{number, password, extConfig});
    }

    /** What call callIndex was started with: number, password, extConfig JSON. */
    public static String[] call(int callIndex) {
        return calls.get(callIndex);
    }

    static void report(int callIndex, String state, String reason) {
        String[] call = calls.get(callIndex);
        String number = call == null ? "" : call[0];
        listener.onCallStateChanged(callIndex, state, reason, number, number, number);
    }

    /** A far end with this name and number calls this device; returns the call's index. */
    public static int incomingCall(String callerName, String callerNumber) {
        int callIndex = generateCallIndex();
        started(callIndex, callerNumber, null, null);
        listener.onIncomingCall(callIndex, false, new CallInfo(callerNumber, 0, callerName, callerNumber));
        return callIndex;
    }

    /** The far end of call callIndex starts a whiteboard at url. */
    public static void shareWhiteboard(int callIndex, String url) {
        boards.add(callIndex);
        whiteboard(callIndex, "start", url);
    }

    /** Reports the stop of call callIndex's whiteboard, if it shared one. */
    static void stopWhiteboard(int callIndex) {
        if (boards.remove(callIndex)) {
            whiteboard(callIndex, "stop", null);
        }
    }

    private static void whiteboard(int callIndex, String action, String url) {
        Map<String, String> data = new HashMap<>();
        data.put("action", action);
        data.put("url", url);
        Map<String, String> info = new HashMap<>();
        info.put("callIndex", String.valueOf(callIndex));
        info.put("whiteboardData", JsonUtil.toJson(data));
        info.put("whiteboardReason", "STATUS_OK");
        listener.onWhiteboardStateChanged(JsonUtil.toJson(info));
    }
}
