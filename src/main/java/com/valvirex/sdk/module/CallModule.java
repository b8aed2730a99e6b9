/*
 * Connects the SDK message bus to a CallModuleProcessor: the constructor registers handleMessage
 * on the bus for the whitelisted types, and each message runs on CALL_THREAD and becomes a
 * processor call. Public methods drive the same processor directly. A second thread,
 * CallModuleThread, is given to the JNI listener, and incoming sessions are registered on it. The
 * module keeps the current call index and the last offered incoming CallInfo, which later drop,
 * record, mute and answer requests use. Provisioning is rebuilt from ConfigStore on request, and
 * session changes go to an optional CallSessionListener on an IO thread.
 */
package com.valvirex.sdk.module;

import android.content.Context;
import android.log.L;
import android.util.Log;
import android.util.SparseArray;
import android.util.ThreadedHandler;
import android.util.NetworkState;

import com.valvirex.bus.Message2;
import com.valvirex.bus.MessageBus;
import com.valvirex.module.call.data.CallInfo;
import com.valvirex.module.call.data.CallSession;
import com.valvirex.module.call.data.ContentStateInfo;
import com.valvirex.module.call.data.FECCCommand;
import com.valvirex.module.call.data.NewStatisticsInfo;
import com.valvirex.module.call.data.Provision;
import com.valvirex.sdk.conference.ConferenceLauncher;
import com.valvirex.sdk.module.config.ConfigStore;
import com.valvirex.sdk.module.lock.LockHolder;
import com.valvirex.sdk.module.rest.model.UserConfig;
import com.valvirex.sdk.otf.CustomLayout;
import com.valvirex.util.Booleans;
import com.valvirex.util.JsonUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import vulture.module.call.CallModuleProcessor;
import vulture.module.call.ProcessHandler;
import vulture.module.call.sdk.CallSdkJniListener;

/**
 * Passes itself to the processor at construction as its listener.
 */
public class CallModule implements CallModuleProcessor.ProcessorListener {
    private CallSessionListener sessionListener;
    private MessageBus messageBus;
    private Context context;
    /**
     * Its looper receives incoming-session registration, and isOffCallThread compares the caller
     * against its thread.
     */
    private ThreadedHandler callModuleThread;
    private ThreadedHandler callThread;

    /**
     * Built over CALL_THREAD's looper; the bus delivers every registered message to handleMessage
     * on this scheduler, so currentCallIndex is written there.
     */
    private final Scheduler callScheduler;
    @Inject
    ConferenceLauncher conferenceLauncher;
    private CallModuleProcessor callController;
    /**
     * 当前的呼叫
     */
    private int currentCallIndex;

    /**
     * Info of the last incoming call offered while idle; acceptCall receives it when an answer
     * arrives.
     */
    private CallInfo incomingCallInfo;
    private LockHolder helper;
    private final ConfigStore sdkSettings;
    private boolean callbackEnabled;
    protected CallSdkJniListener jniListener;

    @Inject
    public CallModule(Context ctx, MessageBus messageBus, ConfigStore sdkSettings) {
        context = ctx;
        this.sdkSettings = sdkSettings;
        this.messageBus = messageBus;

        // Both handler threads must exist before the processor and JNI listener are built.
        // CALL_THREAD's looper is also needed for the scheduler that the bus registration below
        // uses.
        this.callModuleThread = ThreadedHandler.create("CallModuleThread", 0);
        this.callThread = ThreadedHandler.create("CALL_THREAD", 0);
        ProcessHandler processHandler = callbackEnabled ? this::isOffCallThread : null;
        callController = new CallModuleProcessor(ctx, messageBus, processHandler, sdkSettings, this);
        jniListener = new CallSdkJniListener(callModuleThread, callController, messageBus);
        helper = new LockHolder();
        callScheduler = AndroidSchedulers.from(this.callThread.getLooper());
        // From this point handleMessage runs on CALL_THREAD for the listed types; the processor is
        // initialised and started only afterwards.
        messageBus.register(getMessageWhitelist(), this::handleMessage, callScheduler);
        callController.init();
        callController.start();

    }


    public void setSessionListener(CallSessionListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    public NewStatisticsInfo getStatistics() {
        return callController.getStatisticsInfo();
    }

    public Map<String, Object> getCallDetails() {
        return callController.getStatistics();
    }

    public boolean isCallActive() {
        return callController.hasSessions();
    }

    /**
     * The flag is inverted: enabling local audio unmutes the microphone, and disabling it mutes
     * the microphone.
     */
    public void setLocalAudio(boolean isEnabled){
        callController.setMicMuted(!isEnabled);
    }

    public void setConferenceLauncher(ConferenceLauncher conferenceLauncher) {
        this.conferenceLauncher = conferenceLauncher;
    }

    public void setCallbackEnabled(boolean callbackEnabled) {
        this.callbackEnabled = callbackEnabled;
    }

    /**
     * Types the constructor registers handleMessage for on the bus; a new array is built on each
     * call.
     */
    public static Integer[] getMessageWhitelist() {
        return new Integer[]{
                1000, 2000, 2005, 3000, 3003, 3059, 3067, 3078, 3080, 3110, 3111, 3081, 3082, 3083, 3085,
                3091, 3095, 3096, 3100, 4000, 4005, 4036, 4006, 4125, 4161, 5000, 3044,
        };
    }

    /**
     * Dispatches on the message type, reading arg1, arg2 and the object as each type's payload;
     * types with no case are logged at debug level.
     */
    public void handleMessage(Message2 message) {
        L.i("CallModule", "[handleMessage start]: " + message.getType());
        int type = message.getType();
        switch (type) {
            case 1000: {
                callController.setNetworkState((NetworkState) message.getObject());
                break;
            }
            case 2000: {
                L.i("CallModule", "PUSH_STATE_CHANGED: " + message.getArg1() + ", obj: " + message.getObject());
                // The object may be null; the address then stays null and is passed on as null.
                InetAddress address = null;
                if (message.getObject() != null) {
                    address = (InetAddress) message.getObject();
                }
                callController.onPushStateChanged(Booleans.i2b(message.getArg1()), address);
                break;
            }
            case 2005: {
                L.i("CallModule", "WS_SIGNALING");
                // Text payloads and byte payloads go to separate senders; an object of any other
                // type is ignored.
                if (message.getObject() instanceof String) {
                    callController.sendCallMessage(message.getObject().toString());
                } else if (message.getObject() instanceof byte[]) {
                    callController.sendCallMessageBytes((byte[]) message.getObject());
                }
                break;
            }
            case 3000: {
                // The object must be a HashMap and is changed in place. caller_number is added
                // first, then callee_uri and password are taken out, so extConfig holds the
                // remaining entries plus caller_number. For example, {callee_uri, password, a}
                // yields extConfig {a, caller_number}, while the uri and password are passed
                // separately.
                HashMap<String, Object> callParams= (HashMap<String, Object>) message.getObject();
                callParams.put("caller_number", sdkSettings.getCallerNumber());
                String callNumber = (String) callParams.get("callee_uri");
                String callPassword = (String) callParams.get("password");
                callParams.remove("password");
                callParams.remove("callee_uri");
                String extConfig = JsonUtil.toJson(callParams);
                // The returned index becomes the current call for later drop, option, recording
                // and mute messages.
                currentCallIndex = callController.placeCall(callNumber, callPassword, extConfig);
                break;
            }
            case 3003:
            case 3059: {
                //监听来电事件
                handleIncomingCall(message);
                break;
            }
            case 3113: {
                callController.sendRemoteCommand(currentCallIndex, (String) message.getObject(), (String) message.getObject());
                break;
            }
            case 3044: {
                // arg1, the command and arg2 are passed unchanged, in the same order that
                // sendFarEndControl uses.
                callController.farEndControl(message.getArg1(), (FECCCommand) message.getObject(), message.getArg2());
                break;
            }
            case 3067: {
                //监听内容演示
                handleContentState(message);
                break;
            }
            case 3078: {
                callController.setContentSupport(Booleans.i2b(message.getArg1()));
                break;
            }
            // The session array is handed to an IO-scheduler thread, so the listener runs off both
            // handler threads.
            case 3080: {
                //收到远程会话变化
                Observable.just((SparseArray<CallSession>) message.getObject()).
                        observeOn(Schedulers.io()).
                        subscribe(this::onCallSessionChanged);
                break;
            }
            case 3081: {
                break;
            }
            case 3082: {
                // Drops the current call; the object is passed along as the reason string.
                callController.dropCall(currentCallIndex, (String) message.getObject());
                break;
            }
            case 3083: {
                // arg1 is the call index given to the launcher.
                showConferenceActivity(message.getArg1());
                break;
            }
            case 3085: {
                callController.dropAllCalls((String) message.getObject());
                break;
            }
            case 3091: {
                callController.setCallOption(currentCallIndex, Booleans.i2b(message.getArg1()));
                break;
            }
            case 3095: {
                // The object must be a Boolean; a null object throws NullPointerException on
                // unboxing. arg1 is the answered call's index, and arg2 is the index compared with
                // it.
                boolean isConferenceInvite = (Boolean) message.getObject();
                handleIncomingCallAnswer(message.getArg1(), message.getArg2(), isConferenceInvite);
                break;
            }
            case 3096: {
                callController.forceLayoutTarget(message.getArg1());
                break;
            }
            case 3100: {
                callController.switchSpeakerOnMode(Booleans.i2b(message.getArg1()));
                break;
            }
            case 3110: {
                L.i("CallModule", "user drop callModule index == " + currentCallIndex + "remoteUri==" + (String) message.getObject());
                // Recording targets the current call index, and the object is passed as the second
                // argument.
                callController.startRecording(currentCallIndex, (String) message.getObject());
                L.i("CallModule", "user drop callModule index == " + currentCallIndex + "remoteUri==" + (String) message.getObject());
                break;
            }
            case 3111: {
                callController.stopRecording(currentCallIndex, (String) message.getObject());
                break;
            }
            case 4000: {
                // Types 4000, 4006 and 4036 each rebuild the provision from the current settings.
                updateProvision();
                break;
            }
            case 4005: {
                callController.refreshState();
                break;
            }
            case 4006: {
                updateProvision();
                break;
            }
            case 4036: {
                updateProvision();
                break;
            }
            case 4125: {
                callController.setBandwidthMode(message.getArg1());
                break;
            }
            case 4161: {
                // arg1, read as a boolean, selects one of two fixed bandwidth limits.
                applyBandwidthLimit(Booleans.i2b(message.getArg1()));
                break;
            }
            case 5000: {
                boolean videoMute = Booleans.i2b(message.getArg1());
                boolean audioMute = Booleans.i2b(message.getArg2());
                // arg1 gives the video mute flag and arg2 the audio mute flag; both apply to the
                // current call, with the object as the media-type string.
                callController.requestMediaMute(currentCallIndex, videoMute, audioMute, (String) message.getObject());
                break;
            }
            default:
                L.d("CallModule", "unHandle msg = " + type);
        }
        L.i("CallModule", "[handleMessage end]: " + message.getType());
    }

    /**
     * Maps the reported state to a bus post: the idle state posts type 3098, the receiving state
     * posts 3097, and any other state, including null, is only logged. The message object must be
     * a non-null ContentStateInfo.
     */
    private void handleContentState(Message2 message) {
        ContentStateInfo contentStateInfo = (ContentStateInfo) message.getObject();
        if ("CONTENT_STATE_IDLE".equals(contentStateInfo.getState())) {
            //停止接收内容
            L.i("CallModule", "on content share stop");
            messageBus.post(Message2.obtain(3098));
        } else if ("CONTENT_STATE_RECEIVING".equals(contentStateInfo.getState())) {
            //开始接收内容
            L.i("CallModule", "on receiving content");
            messageBus.post(Message2.obtain(3097));
        } else {
            L.i("CallModule", "ignore other content state, state is " + contentStateInfo.getState());
        }

    }

    /**
     * 更新配置
     */
    private void updateProvision() {
        // Reads every setting again on each call, so the provision reflects settings changed since
        // the last rebuild.
        L.i("CallModule", "updateProvision");
        String userNumber = sdkSettings.getUserNumber();
        String userEmail = sdkSettings.getUserEmail();
        long userId = sdkSettings.getUserId();
        long mid = sdkSettings.getMid();
        Provision provision = new Provision(userNumber, userEmail, userId, mid);
        provision.setDeviceType(sdkSettings.getDeviceType());
        provision.setEnableIce(sdkSettings.isIceEnabled());
        provision.setEnableOpus(sdkSettings.isOpusEnabled());
        provision.setEnableMulti720P(sdkSettings.isMulti720PEnabled());
        provision.setToggleCustomLayout(sdkSettings.isCustomLayoutEnabled());
        L.i("CallModule", "updateProvision, userConfig:" + sdkSettings.getUserConfig());
        // Only whether a security key is present is logged, never its value.
        L.i("CallModule", "updateProvision, getSecurityKey:" + (sdkSettings.getSecurityKey() == null ? "null" : "***"));
        L.i("CallModule", "updateProvision, getMatrixApplicationServer:" + (sdkSettings.getServerConfig() == null ? "" : sdkSettings.getServerConfig().getMatrixApplicationServer()));
        // A missing server config yields an empty server string.
        provision.setMatrixApplicationServer(sdkSettings.getServerConfig() == null ? "" : sdkSettings.getServerConfig().getMatrixApplicationServer());
        UserConfig userConfig = sdkSettings.getUserConfig();
        String resolution = sdkSettings.getResolutionConfig();
        L.i("CallModule", "alex video config MaxResolutionTx is: " + resolution);
        // Only the exact value 640_360 takes this branch. Any other value, including null, takes
        // the else branch, which uses 1280_720 encoders and a fixed media config.
        if ("640_360".equals(resolution)) {
            provision.setMaxFrameRateTx(sdkSettings.getMaxFrameRateTx());
            provision.setMaxResolutionTx(sdkSettings.getMaxResolutionTx());
            provision.setMaxFrameRateRx(sdkSettings.getMaxFrameRateRx());
            provision.setMaxResolutionRx(sdkSettings.getMaxResolutionRx());
            // Here the transmit and receive limits come from settings, and the media config comes
            // from the user config when one exists; otherwise the media config is left unset.
            provision.setEncoderGroups(new ArrayList<>(Arrays.asList("640_360", "320_180")));
            if (null != userConfig) {
                provision.setMediaConfig(userConfig.getMediaConfig());
            }
        } else {
            // Only the receive frame rate comes from settings here; transmit limits are set by the
            // fixed media config below.
            provision.setMaxFrameRateRx(sdkSettings.getMaxFrameRateRx());
            provision.setEncoderGroups(new ArrayList<>(Arrays.asList("1280_720", "640_360", "320_180")));
            // fixed media config
            Gson gson = new GsonBuilder().create();
            // Serialized by Gson from a HashMap, so the JSON key order follows hash order, not
            // insertion order. The same sortedEncoders list is stored under two keys, and the
            // values mix numbers and strings as written.
            Map<String, Object> extra = new HashMap<>();
            List<String> sortedEncoders = new ArrayList<String>(Arrays.asList("1280_720", "640_360", "320_180"));
            extra.put("cvtxEncoderGroups", new ArrayList<>(Collections.singletonList("1280_720")));
            extra.put("pvrxFrameRate265", 15);
            extra.put("pvtxFrameRate265", "");
            extra.put("pvtxResolution", "1280_720");
            extra.put("pvtxEncoderGroups265", sortedEncoders);
            extra.put("pvrxFrameRate", "15");
            extra.put("cvrxResolution", "");
            extra.put("enableArbitraryResolutionNew","true");
            extra.put("pvrxResolution265", "320_180");
            extra.put("enableLowBandwidthContentPrefer", "false");
            extra.put("pvtxEncoderGroups265V2", sortedEncoders);
            extra.put("pvtxResolution265V2", "1280_720");
            extra.put("pvrxResolution265V2", "1280_720");
            extra.put("pvtxFrameRate", 30);
            extra.put("pvtxResolution265", "");
            extra.put("enableArbitraryResolution", "false");
            extra.put("cvtxResolution", "");
            extra.put("pvrxFrameRate265V2", 30);
            extra.put("cvrxFrameRate", "");
            extra.put("pvtxFrameRate265V2", 30);
            extra.put("pvrxResolution", "1280_720");
            extra.put("pvtxEncoderGroups", new ArrayList<>(Arrays.asList("1280_720", "640_360", "320_180")));
            extra.put("cvtxFrameRate", "");
            String mediaConfig = gson.toJson(extra);
            provision.setMediaConfig(mediaConfig);
        }
        // Runs after either branch; without a user config, face detection and the remote SDK
        // config stay unset.
        if (null != userConfig) {
            provision.setEnableFaceDetect(userConfig.getEnableFaceDetect());
            provision.setRemoteSDKConfig(userConfig.getRemoteSDKConfig());
        }
        // The key may be null; the processor receives the finished provision in a single call.
        provision.setSecurityKey(sdkSettings.getSecurityKey());
        callController.setProvision(provision);
    }

    /**
     * 设置上下行码率控制，<= 500k, 10M
     */
    private void applyBandwidthLimit(boolean isWifi) {
        L.i("CallModule", "save net=" + isWifi);
        // true puts 500 * 1024 = 512,000 on both keys, and false puts 10 * 1000 * 1024 =
        // 10,240,000 on both; the map is sent to the processor as JSON.
        Map<String, Object> config = new HashMap<>(2);
        if (isWifi) {
            config.put("KEY_DBA_UP_LINK_LIMIT", 500 * 1024L);
            config.put("KEY_DBA_DOWN_LINK_LIMIT", 500 * 1024L);
        } else {
            config.put("KEY_DBA_UP_LINK_LIMIT", 10 * 1000 * 1024L);
            config.put("KEY_DBA_DOWN_LINK_LIMIT", 10 * 1000 * 1024L);
        }
        callController.setNetConfig(JsonUtil.toJson(config));
    }

    /**
     * 会话状态变化
     */
    public void onCallSessionChanged(SparseArray<CallSession> callSessions) {
        // When reached from message 3080 this runs on an IO-scheduler thread; with no listener
        // set, the sessions are discarded.
        if (sessionListener != null) {
            sessionListener.handleCallSessionChanged(callSessions);
        }
    }


    /**
     * 处理来电
     */
    private void handleIncomingCall(Message2 message) {
        // A null message is ignored. arg1 is the call index, arg2 the invite flag, and the object
        // the CallInfo.
        if (message == null) {
            return;
        }
        int callIndex = message.getArg1();
        boolean isConferenceInvite = Booleans.i2b(message.getArg2());
        CallInfo callInfo = (CallInfo) message.getObject();
        // The session is registered on CallModuleThread, so it may land after the busy or request
        // message below has been posted; whether a call is active is read before it can land.
        boolean inCall = callController.hasSessions();
        // Re-dispatches the message to CallModuleThread, where handleCallInfo adds the incoming
        // session under arg1's index whether or not a call is active.
        Observable.just(message).observeOn(AndroidSchedulers.from(callModuleThread.getLooper())).subscribe(callInfo1 -> handleCallInfo(callInfo1));
        L.i("CallModule", "handleIncomingCall, callInfo=" + callInfo);

        if (inCall) {
            // The busy notice, type 3201, is posted only when the caller number is known; callInfo
            // must be non-null here.
            if (callInfo.getCallerNumber() != null) {
                messageBus.post(Message2.obtain(3201, callIndex, callInfo));
            }
            L.i("CallModule", "handleIncomingCall, drop call because is inCall.");
        } else {
            // Stored only when idle, so an offer turned away as busy never replaces the info that
            // a later answer uses.
            incomingCallInfo = callInfo;
            handleIncomingCallRequest(callIndex, callInfo, isConferenceInvite);
        }
    }

    private void handleCallInfo(Message2 msg) throws Exception {
        callController.addIncomingSession(msg.getArg1(), (CallInfo) msg.getObject());
    }

    private void handleIncomingCallRequest(int callIndex, CallInfo callInfo, boolean isConferenceInvite) {
        Log.i("CallModule", "handleIncomingCallRequest call request is =" + callIndex + "==callInfo==" + callInfo + "==isConferenceInvite==" + isConferenceInvite);
        // Posts type 3104 with the invite flag converted by Booleans.b2i as arg1, the call index
        // as arg2, and the CallInfo as the object.
        messageBus.post(Message2.obtain(3104,
                Booleans.b2i(isConferenceInvite), callIndex, callInfo));
    }

    private void handleIncomingCallAnswer(int callIndex, int inviteCallIndex, boolean isConferenceInvite) {
        L.i("CallModule", "handleIncomingCallAnswer callIndex:  " + callIndex + " inviteCallIndex: " + inviteCallIndex + " accept: " + isConferenceInvite);
        // The flag is used as accept or reject: true accepts using the info of the last offered
        // call, and false drops the call with reason "busy".
        if (isConferenceInvite) {
            //接听呼叫
            currentCallIndex = callIndex;
            // The current call becomes the answered one first; the third argument is true only
            // when the answered index equals the invite index.
            callController.acceptCall(callIndex, incomingCallInfo, callIndex == inviteCallIndex);
        } else {
            //拒绝呼叫
            callController.dropCall(callIndex, "busy");
        }
    }



    /**
     * 显示一个控制界面
     */
    private void showConferenceActivity(int callIndex) {
        L.i("CallModule", "showConferenceActivity for " + callIndex);
        // Without a launcher, whether injected or set through setConferenceLauncher, the request
        // is only logged.
        if (conferenceLauncher != null) {
            conferenceLauncher.launch(callIndex);
        }
    }

    public boolean isOffCallThread() {
        // True when the caller runs on any thread other than CallModuleThread's looper thread.
        return Thread.currentThread() != callModuleThread.getLooper().getThread();
    }

    public void setAudioMedia(boolean muted, boolean muted2) {
        // Applies both flags to the current call with a fixed media-type string; the flags take
        // the positions that message 5000 gives to the video and audio mutes.
        callController.requestMediaMute(currentCallIndex, muted, muted2, "MeidaType_Audio");
    }

    public void setVideoPaused(boolean isPause) {
        callController.setVideoPaused(isPause);
    }

    public void startRecord(int remoteMbUserId,String remoteMbName) {
        L.i("CallModule", "startRecord for " + remoteMbUserId+ "startRecord" + remoteMbName);
        // Unlike message 3110, the first argument here is the given user id, not currentCallIndex.
        callController.startRecording(remoteMbUserId,remoteMbName);
    }

    public void stopRecord(int remoteMbUserId,String remoteMbName) {
        L.i("CallModule", "stopRecord for " + remoteMbUserId+ "stopRecord" + remoteMbName);
        callController.stopRecording(remoteMbUserId,remoteMbName);
    }

    public void setCustomLayout(CustomLayout customLayout) {
        // Logs the Thread.State of both handler threads before applying the layout.
        L.i("CallModule", "setCustomLayout state:: CALL_THREAD, " + callThread.getLooper().getThread().getState());
        L.i("CallModule", "setCustomLayout state:: CallModuleThread, " + callModuleThread.getLooper().getThread().getState());
        L.i("CallModule", "set custom layout : " + customLayout);
        callController.setCustomLayout(customLayout);
    }

    public void setSpeakerMute2(boolean enabled) {
        callController.setSpeakerMute(enabled);
    }

    public void sendFarEndControl(int status, FECCCommand command, int param) {
        L.i("CallModule", "user CallModule farEndHardwareControl " + status + "command==" + command + "angle==" + param);
        callController.farEndControl(status, command, param);
    }

    public void sendRemoteCommand(int type, String routerId, String json) {
        callController.sendRemoteCommand(type, routerId, json);
    }

    public void stopCall() {
        callController.stopCall();
    }

    public void startSession() {
        L.i("CallModule", "state:: CALL_THREAD" + callThread.getLooper().getThread().getState());
        if (callController != null) {
            callController.resumeMedia();
        }
    }

    public void stopMedia() {
        callController.releaseMedia();
    }

    public void pauseSession() {
        if (callController != null) {
            callController.pauseMedia();
        }
    }

    public String getCallId() {
        return callController.getCallId();
    }

    public void setContentEnabled(boolean enable) {
        if (callController != null) {
            callController.setContentSupport(enable);
        }
    }

    public void setCallQuality(int quality) {
        if (callController != null) {
            callController.setVideoQuality(quality);
        }
    }

    public void setCallMode(int mode) {
        if (callController != null) {
            callController.setCallMode(mode);
        }
    }

    public void setVideoLayout(int deviceType, int screenWidth, int screenHeight) {
        if (callController != null) {
            callController.setVideoLayout(deviceType, screenWidth, screenHeight);
        }
    }

    public void setPreviewLayout(int deviceType, int width, int height) {
        if (callController != null) {
            callController.setPreviewLayout(deviceType, width, height);
        }
    }

    public void setVolume(int volume) {
        if (callController != null) {
            callController.setVolume(volume);
        }
    }

    /**
     * Reads the signaling version from the processor, logs it, and stores it in ConfigStore.
     */
    public void logSignalingVersion() {
        if (callController != null) {
            String version = callController.getSigVersion();
            L.i("CallModule", "sig version: " + version);
            sdkSettings.setSignalingVersion(version);
        }
    }

    public void resetCall() {
        callController.resetCall();
    }


    public void setServers(List<String> servers) {
        callController.setServers(servers);
    }
}
