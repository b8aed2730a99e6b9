// Stand-in for the native call engine (no media, no signalling): reports call states as a far end would.
package vulture.module.call.sdk;

import android.util.NetworkState;

import com.valvirex.module.call.data.FECCCommand;
import com.valvirex.module.call.data.NewStatisticsInfo;
import com.valvirex.sdk.otf.CustomLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native call engine (no media, no signalling). A started call is reported
 * connecting, then connected; an accepted call connected; an ended call disconnected with the
 * reason given (after the stop of its whiteboard, if it shared one). Everything else the engine
 * would do (media, layout, recording...) is a no-op.
 */
public class CallSdkImpl implements ICallSdk {

    @Override
    public int generateCallIndex() {
        return CallSdkJni.generateCallIndex();
    }

    @Override
    public void startCall(int callIndex, String number, String displayName, int callMode, String password, String extConfig, String source) {
        // Connecting and connected are both reported at once: CallSdkJni.report calls the listener
        // directly, so both arrive on the caller's thread before startCall returns, with no far
        // end answering. A real call engine reports these states later, as signalling goes on.
        CallSdkJni.started(callIndex, number, password, extConfig);
        CallSdkJni.report(callIndex, "CALL_STATE_CONNECTING", "");
        CallSdkJni.report(callIndex, "CALL_STATE_CONNECTED", "");
    }

    @Override
    public void endCall(int callIndex, String reason) {
        CallSdkJni.stopWhiteboard(callIndex);
        CallSdkJni.report(callIndex, "CALL_STATE_DISCONNECTED", reason);
    }

    @Override
    public void acceptCall(int callIndex, String remoteUri, int callMode, boolean asAudio) {
        CallSdkJni.started(callIndex, remoteUri, null, null);
        CallSdkJni.report(callIndex, "CALL_STATE_CONNECTED", "");
    }

    @Override
    public NewStatisticsInfo getStatisticsInfo() {
        return new NewStatisticsInfo();
    }

    @Override
    public Map<String, Object> getStatistics() {
        return new HashMap<>();
    }

    @Override
    public String getSigVersion() {
        return "";
    }

    @Override
    public void changeCallMode(int callIndex, int callMode) {
    }

    @Override
    public void setCallMode(int callMode) {
    }

    @Override
    public void setCallOption(int callIndex, boolean enabled) {
    }

    @Override
    public void mute(int callIndex, String mediaType, boolean mute) {
    }

    @Override
    public void setLayoutConfig(String mode) {
    }

    @Override
    public void setLayoutForceTarget(int participantId) {
    }

    @Override
    public void customLayout(CustomLayout customLayout) {
    }

    @Override
    public void setVideoLayout(int deviceType, int width, int height) {
    }

    @Override
    public void setPreviewLayout(int deviceType, int width, int height) {
    }

    @Override
    public void setConfig(String config) {
    }

    @Override
    public void setServers(List<String> servers) {
    }

    @Override
    public void setBandwidthMode(int mode) {
    }

    @Override
    public void notifyNetworkChanged(NetworkState networkState) {
    }

    @Override
    public void setContentSupport(boolean enabled) {
    }

    @Override
    public void setAudioFeature(int feature, int param1, int param2) {
    }

    @Override
    public void setAudioConfig(String key, int value) {
    }

    @Override
    public void setAudioEvent(String event) {
    }

    @Override
    public void setAudioPeakMeterEnabled(boolean enabled) {
    }

    @Override
    public void notifyCDRResult(boolean success, int callIndex) {
    }

    @Override
    public void notifyCallMsgReceived(String message) {
    }

    @Override
    public void notifyCallMsgReceived(byte[] message) {
    }

    @Override
    public void sendDtmf(int callIndex, String dtmf, String method) {
    }

    @Override
    public void sendRemoteCommand(int type, String routerId, String json) {
    }

    @Override
    public void farEndHardwareControl(int callIndex, FECCCommand command, int participantId) {
    }

    @Override
    public void startRecording(int callIndex, String recordId, boolean audioOnly) {
    }

    @Override
    public void stopRecording(int callIndex, String recordId) {
    }

    @Override
    public void whiteboardStart(int callIndex) {
    }

    @Override
    public void whiteboardStop(int callIndex) {
    }

    @Override
    public void dualStreamStart(int callIndex, int streamType, int sourceType) {
    }

    @Override
    public void dualStreamStop(int callIndex, int streamType, int sourceType) {
    }

    @Override
    public void subscribeRoster(List<String> resolutions) {
    }
}
