/*
 * Declares the requests made of the call engine: starting, accepting, changing and ending calls,
 * muting, layouts, audio and network settings, statistics, DTMF and remote commands, recording,
 * whiteboard and dual streams. Methods that take a callIndex address one call; the rest take none.
 */
package vulture.module.call.sdk;

import android.util.NetworkState;

import com.valvirex.module.call.data.FECCCommand;
import com.valvirex.module.call.data.NewStatisticsInfo;
import com.valvirex.sdk.otf.CustomLayout;

import java.util.List;
import java.util.Map;

/**
 * The call engine's requests. Its answers come back through ICallSdkObserver.
 */
public interface ICallSdk {
    int generateCallIndex();

    void startCall(int callIndex, String number, String displayName, int callMode, String password, String extConfig, String source);

    void endCall(int callIndex, String reason);

    /**
     * The call is named both by its index and by the remote URI.
     */
    void acceptCall(int callIndex, String remoteUri, int callMode, boolean asAudio);

    void changeCallMode(int callIndex, int callMode);

    /**
     * Unlike changeCallMode, takes no callIndex, so it names no single call.
     */
    void setCallMode(int callMode);

    void setCallOption(int callIndex, boolean enabled);

    void mute(int callIndex, String mediaType, boolean mute);

    void setLayoutConfig(String mode);

    void setLayoutForceTarget(int participantId);

    void customLayout(CustomLayout customLayout);

    void setVideoLayout(int deviceType, int width, int height);

    void setPreviewLayout(int deviceType, int width, int height);

    void setConfig(String config);

    void setServers(List<String> servers);

    void setBandwidthMode(int mode);

    void notifyNetworkChanged(NetworkState networkState);

    void setContentSupport(boolean enabled);

    void setAudioFeature(int feature, int param1, int param2);

    void setAudioConfig(String key, int value);

    void setAudioEvent(String event);

    void setAudioPeakMeterEnabled(boolean enabled);

    /**
     * Statistics come in two shapes: a typed object here, and a map of named values below.
     */
    NewStatisticsInfo getStatisticsInfo();

    Map<String, Object> getStatistics();

    void notifyCDRResult(boolean success, int callIndex);

    String getSigVersion();

    /**
     * Overloaded for a message given as text or as raw bytes.
     */
    void notifyCallMsgReceived(String message);

    void notifyCallMsgReceived(byte[] message);

    void sendDtmf(int callIndex, String dtmf, String method);

    /**
     * The payload goes as a JSON string, addressed by type and routerId.
     */
    void sendRemoteCommand(int type, String routerId, String json);

    void farEndHardwareControl(int callIndex, FECCCommand command, int participantId);

    void startRecording(int callIndex, String recordId, boolean audioOnly);

    void stopRecording(int callIndex, String recordId);

    void whiteboardStart(int callIndex);

    void whiteboardStop(int callIndex);

    void dualStreamStart(int callIndex, int streamType, int sourceType);

    void dualStreamStop(int callIndex, int streamType, int sourceType);

    void subscribeRoster(List<String> resolutions);
}
