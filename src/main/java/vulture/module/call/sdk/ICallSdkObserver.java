/*
 * Declares the reports the call engine delivers, which CallModuleProcessor implements. They cover
 * call states and exceptions, media stream requests, layout and roster changes, recording,
 * content, dual streams, whiteboard, AI and CDR events. CallSdkJniListener posts call and
 * whiteboard state changes to it on its handler's thread, but sends offered calls to the message
 * bus instead.
 */
package vulture.module.call.sdk;

import com.valvirex.module.call.data.CallInfo;
import com.valvirex.module.call.data.CdrEvent;
import com.valvirex.module.call.data.ContentStateInfo;
import com.valvirex.module.call.data.SDKLayoutInfo;
import com.valvirex.module.call.model.CallReplaceEvent;
import com.valvirex.sdk.model.AICaptionInfo;
import com.valvirex.sdk.otf.RecordingState;

import java.util.ArrayList;

/**
 * The call engine's reports, as CallModuleProcessor takes them.
 */
public interface ICallSdkObserver {
    void onCallException(int callIndex, String[] connectInfo, String exceptionType);

    /**
     * The listener passes its reason argument here as callEvent.
     */
    void onCallStateChanged(int callIndex, String state, String callEvent, String meetingId, String remoteURI, String vcnumber);

    void onCallReplace(CallReplaceEvent replaceEvent);

    void onVideoStreamRequested(String renderId, int width, int height, float fps);

    void onRecordStatusNotification(int callIndex, boolean isRecording, String displayName);

    void onConfMgmtStateChanged(int callIndex, String operation, boolean chairmanMode, boolean muteDisable, boolean feccDisable, boolean contentDisable);

    void onRecordingStateChanged(String stateCode, RecordingState recordingState, String displayName);

    void onVideoStreamReleased(String renderId);

    /**
     * These four audio stream reports have the same signatures as MediaStateManager's methods of
     * the same names.
     */
    void onAudioStreamRequested(String peerId, int rank);

    void onAudioStreamReleased(String peerId, int rank);

    void onAudioStreamReceived(String peerId, int rank);

    void onAudioStreamRemoved(String peerId, int rank);

    void onLayoutChanged(boolean someone, boolean observing, boolean b2, int mainIndex, ArrayList<SDKLayoutInfo> data);

    /**
     * Takes the listener's nested roster type, which has no fields.
     */
    void onRosterChanged(CallSdkJniListener.PostRosterInfo rosterInfo);

    void onVideoStatusChange(int status);

    void onEventReport(String event);

    void onContentStateChanged(ContentStateInfo contentStateInfo);

    /**
     * The speaker calls match MediaStateManager's setSpeakerOnMode and setSpeakerMuted in their
     * argument.
     */
    void switchSpeakerOnMode(boolean flag);

    void setSpeakerMute(boolean flag);

    void onNetworkIndicatorLevel(int level);

    void onIMNotification(int callIndex, String type, String values);

    void onDualStreamStateChanged(int callIndex, int state, int mode, String title, int type);

    /**
     * Called with the listener's whiteboardInfo string as url.
     */
    void onWhiteboardStateChanged(String url);

    void onAiFaceRecv(String coord);

    void onLocalFaceDetected(String coord);

    void onAiCaptionInfo(AICaptionInfo aiCaptionInfo);

    void onConfCall(int callIndex, CallInfo callInfo);

    void onCallEventReport(int callIndex, String event, String detail);

    /**
     * The listener's onIncomingCall does not call this; it posts 3003 to the bus.
     */
    void onIncommingCall(int callIndex, CallInfo callInfo);

    void onCDRReport(CdrEvent cdrResult);

    void onConfereeStateChanged(String oper, boolean isSync, String participants);
}
