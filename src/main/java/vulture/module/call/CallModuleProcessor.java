/*
 * Connects a native call engine, reached through the ICallSdk created when the object is built, to
 * the rest of the app over a numbered MessageBus. Public methods turn app requests into engine
 * calls, and ICallSdkObserver callbacks turn engine events into bus messages; some are sent sticky
 * and some are published from the io scheduler. A SparseArray of CallSession, keyed by call index,
 * tracks live calls: the first session created starts camera and media resources, and removing the
 * last one stops and releases them. Network, push and audio-only flags are shared state that later
 * calls read. Several methods run checkProcessThread, and init is expected before start.
 */
package vulture.module.call;

import android.content.Context;
import android.log.L;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.valvirex.bus.Message2;
import com.valvirex.bus.MessageBus;
import com.valvirex.module.call.resource.CallResourceManager;
import com.valvirex.module.call.data.CallInfo;
import com.valvirex.module.call.data.CallSession;
import com.valvirex.module.call.data.CdrEvent;
import com.valvirex.module.call.data.ContentStateInfo;
import com.valvirex.module.call.data.FECCCommand;
import com.valvirex.module.call.data.LayoutData;
import com.valvirex.module.call.data.NewStatisticsInfo;
import com.valvirex.module.call.data.Provision;
import com.valvirex.module.call.data.SDKLayoutInfo;
import com.valvirex.module.call.model.CallReplaceEvent;
import com.valvirex.sdk.model.AICaptionInfo;
import com.valvirex.sdk.otf.CustomLayout;
import com.valvirex.sdk.otf.RecordingState;
import com.valvirex.util.Booleans;
import com.valvirex.util.JsonUtil;
import com.valvirex.util.Optionals;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import vulture.module.media.CallSettings;
import vulture.module.media.MediaStateManager;
import vulture.module.call.sdk.CallSdkImpl;
import vulture.module.call.sdk.CallSdkJni;
import vulture.module.call.sdk.CallSdkJniListener;
import vulture.module.call.sdk.ICallSdk;
import vulture.module.call.sdk.ICallSdkObserver;

public class CallModuleProcessor implements ICallSdkObserver {
	private static final String TAG = "CallModuleProcessor";
	/**
	 * Keyed by the engine's call index. Entries come from createSession (outgoing, direction 0)
	 * and addIncomingSession (incoming, direction 1). They leave through removeSession, except in
	 * onCallReplace, which removes the old index directly.
	 */
	private final SparseArray<CallSession> sessions = new SparseArray<>();
	private MessageBus rxBus;
	private Context context;
	private ProcessHandler processHandler;
	private CallSettings settings;
	private MediaStateManager mediaStateManager;
	private CallResourceManager callResourceManager;
	private ProcessorListener listener;
	/**
	 * Chooses what notifyNetworkChanged sends: the stored networkState while true,
	 * NetworkState.NONE while false.
	 */
	private boolean pushConnected;
	/**
	 * Set by setNetworkState. onPushStateChanged may replace it with a copy that carries the
	 * websocket's local address.
	 */
	private android.util.NetworkState networkState;
	/**
	 * Render id from the last onVideoStreamRequested. It stays null until the engine first asks
	 * for a stream.
	 */
	private String streamUri;

	/**
	 * The previous layout list, kept so onLayoutChanged can detect leaving the all-observing
	 * state. It is null until the first layout arrives.
	 */
	private ArrayList<SDKLayoutInfo> layoutInfos = null;



	/**
	 * The callSdk field initializer runs before this body, so the engine exists here. The managers
	 * are built from the same context and settings. The bus subscriptions forward content-support,
	 * CDR-result and camera-switch requests into this object. The face-detect model is loaded from
	 * the app's assets.
	 */
	public CallModuleProcessor(Context context, MessageBus rxBus,
			ProcessHandler processHandler, CallSettings settings,
			ProcessorListener listener) {
		this.context = context;
		this.rxBus = rxBus;
		this.processHandler = processHandler;
		this.settings = settings;
		mediaStateManager = new MediaStateManager(context, settings);
		callResourceManager = new CallResourceManager(context);
		this.listener = listener;

		// The returned subscriptions are not stored, so nothing here disposes them.
		rxBus.observe(3078).subscribe(this::handleContentSupport);
		rxBus.observe(4120).subscribe(this::handleCdrResult);
		rxBus.observe(4160).subscribe(this::handleSwitchCamera);
		CallSdkJni.initFaceDetectModel(this.context.getAssets());
	}

	private void handleContentSupport(Message2 message2) throws Exception {
		boolean flag = Booleans.i2b(message2.getValue());
		setContentSupport(flag);
	}

	private void handleCdrResult(Message2 message) throws Exception {
		// The message extra is passed as the call index the CDR result belongs to.
		notifyCdrResult(Booleans.i2b(message.getValue()),message.getExtra());
	}

	private void handleSwitchCamera(Message2 message) throws Exception {
		L.e(TAG,"try to switch camera");
		// The message's int value is passed unchanged as the camera argument.
		callResourceManager.switchCamera(message.getValue());
	}

	public void applyLayoutMode() {
		// Throws IllegalArgumentException when checkProcessThread fails. init goes through this
		// method, so init is subject to the same check.
		checkProcessThread();
		callSdk.setLayoutConfig("kLayoutModeNemoApp");
	}

	public void setAudioFeature() {
		callSdk.setAudioFeature(1, 478, 100);
	}


	/**
	 * The engine allocates the index. The session exists and resources are started before
	 * startCall, so state callbacks for this index find a session. Sessions are broadcast on 3080,
	 * and the index is returned for dropCall and the other per-call methods.
	 */
	public int placeCall(String number, String p2p, String extension) {
		checkProcessThread();
		int callIndex = callSdk.generateCallIndex();
		// create session first, and start resource
		createSession(callIndex, 0, 0, number);
		callSdk.startCall(callIndex, number, null, 0, p2p, extension, "app_contact");
		broadcastSessions();
		return callIndex;
	}

	/**
	 * The session is removed without waiting for the engine's disconnect. When
	 * CALL_STATE_DISCONNECTED later arrives for this index, onCallStateChanged finds no session
	 * and sends a placeholder session on 3004 instead.
	 */
	public void dropCall(int callIndex, String resion) {
		L.i(TAG, "user drop call index == " + callIndex);
		callSdk.endCall(callIndex, resion);
		removeSession(callIndex); // Reset session immediately
	}

	/**
	 * callIndex must name an existing session, because getCallMode is called on the lookup result.
	 * Mode 1 is audio and mode 0 is video here. Any other mode, such as 3, counts as neither, so
	 * either request goes ahead. Example: mode 3 with audioCall false gives newMode 0.
	 */
	public void switchCallMode(int callIndex, boolean audioCall){
		CallSession session = sessions.get(callIndex);
		int callMode = session.getCallMode();
		int newMode;

		if (audioCall) {
			if (1 == callMode) {
				L.e(TAG, "ignore this request because is already in audioMode and callMode is " + callMode);
				return;
			}
			newMode = 1;
			callResourceManager.disableVideo();
		} else {
			if (callMode == 0) {
				L.e(TAG, "ignore this request because is already in videoMode and callMode is " + callMode);
				return;
			}
			newMode = 0;
			// In audio-only mode, switching to video keeps the camera off but still moves the call
			// to mode 0.
			if(audioOnlyMode){
				callResourceManager.disableVideo();
			}else {
				callResourceManager.enableVideo();
			}
		}
		
		// The engine is told first, then the local session records the new mode.
		callSdk.changeCallMode(callIndex,newMode);
		session.setCallMode(newMode);
	}

	public void dropAllCalls(String reason) {
		int size = sessions.size();
		if (sessions.size() > 0) {
			L.i(TAG, "sessions size == " + size);
			// walk backwards since removing a session shifts the indices after it
			for (int i = size - 1; i >= 0; i--) {
				// Example with keys {5,7,9}: index 9 is dropped first and index 5 last. Only the
				// last removeSession empties the map, so stopResources and releaseResources run
				// once.
				int callIndex = sessions.keyAt(i);
				callSdk.endCall(callIndex, reason);
				removeSession(callIndex);// Reset session immediately
				L.e(TAG, "drop call at index:"+ callIndex);
			}
		}
	}

	/**
	 * Resources start here rather than in addIncomingSession, and not at all in audio-only mode.
	 * No session is created: state updates for this index are tracked only if addIncomingSession
	 * added one.
	 */
	public void acceptCall(int callIndex, CallInfo callInfo, boolean acceptAsAudio) {
		if(!audioOnlyMode){
			callResourceManager.startResources();
		}
		callSdk.acceptCall(callIndex, callInfo.getRemoteURI(), callInfo.getCallMode(), acceptAsAudio);
	}

	/**
	 * Registers an incoming call with direction 1 and the offered call mode. Resources are not
	 * started. A second add for the same index throws IllegalStateException instead of overwriting
	 * the session.
	 */
	public void addIncomingSession(int callIndex, CallInfo callInfo) {
		checkProcessThread();
		L.i(TAG, "add incoming call session");
		CallSession session = sessions.get(callIndex);
		if (session != null) {
			throw new IllegalStateException("call index is duplicated: "
					+ callIndex);
		}

		int callMode = callInfo.getCallMode();
		String remoteURI = callInfo.getRemoteURI();
		sessions.put(callIndex, new CallSession(callIndex, remoteURI, 1, callMode));
	}

	public NewStatisticsInfo getStatisticsInfo() {
		return callSdk.getStatisticsInfo();
	}

	public Map<String, Object> getStatistics() {
		return callSdk.getStatistics();
	}

	public void farEndControl(int callIndex, FECCCommand command, int participantId) {
		L.i(TAG, " farEndHardwareControl user drop callModuleProcessor index == " + callIndex + "command==" + command + "angle==" + participantId);
		callSdk.farEndHardwareControl(callIndex,command,participantId);
	}

	public void sendDtmf(int callIndex, String dtmf, String method) {
		callSdk.sendDtmf(callIndex, dtmf, method);
	}

	public boolean isMicMuted() {
		return mediaStateManager.isMicMuted();
	}

	public void setMicMuted(boolean muted) {
		mediaStateManager.setMicMuted(muted);
	}

	public void resetProvision() {
		// Sends a Provision with null fields and -1 longs through setProvision, which sends it to
		// the engine as JSON config.
		setProvision(new Provision(null, null, -1L, -1L));
	}

	/**
	 * The value is stored even while push is down. It reaches the engine only once pushConnected
	 * is true.
	 */
	public void setNetworkState(android.util.NetworkState networkState) {
		this.checkProcessThread();
		this.networkState = networkState;
		notifyNetworkChanged();
	}

	public void forceLayoutTarget(int rank) {
		L.i(TAG, "setLayoutForceTarget called, participantID=" + rank);
		callSdk.setLayoutForceTarget(rank);
	}


    public interface ProcessorListener {

    }


	public void onPushStateChanged(boolean state, InetAddress address) {
		this.checkProcessThread();
		this.pushConnected = state;
		L.i(TAG, "onPushStateChanged mNetworkState: " + this.networkState);
		if (this.pushConnected && address != null && this.networkState != null) {
			if (this.networkState.localAddress != null &&
					!address.getHostAddress().equalsIgnoreCase(this.networkState.localAddress.getHostAddress())) {
				L.i(TAG, "onPushStateChanged: reset localAddress according to websocket callback."
						+ " original is " + this.networkState.localAddress.getHostAddress() + ", current is " + address.getHostAddress());
				this.networkState = new android.util.NetworkState(this.networkState.type,
						address, this.networkState.connected);
			}
		}
		notifyNetworkChanged();
	}

	/**
	 * While push is disconnected the SDK receives the fixed default state NetworkState.NONE, not the
	 * stored one.
	 */
	public void notifyNetworkChanged() {
		android.util.NetworkState force = android.util.NetworkState.NONE;
		if (this.pushConnected) {
			force = this.networkState;
		}
		callSdk.notifyNetworkChanged(force);
	}


	public void setContentSupport(boolean flag) {
		callSdk.setContentSupport(flag);
	}


	public void notifyCdrResult(boolean success, int currentCallIndex) {
		callSdk.notifyCDRResult(success, currentCallIndex);
	}

	public void setNewFcEnabled(int state) {
		callSdk.setAudioConfig("enableNewFc", state);
	}

	public boolean hasSessions() {
		return sessions.size() != 0;
	}

	/**
	 * Iterates over a copy of the list, so the loop does not walk the caller's list directly. An
	 * empty list returns true. One layout whose video state is anything other than
	 * "kLayoutStateObserving" makes it false.
	 */
	public static boolean allLayoutsObserving(ArrayList<SDKLayoutInfo> lis){
		for (Iterator iterator = (new ArrayList<>(lis)).iterator(); iterator.hasNext(); ) {
			com.valvirex.module.call.data.SDKLayoutInfo layoutInfo = (SDKLayoutInfo) iterator.next();
			if (!"kLayoutStateObserving".equals(layoutInfo.getLayoutVideoState())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onCallException(int callIndex, String[] connectinfo, String exceptionType) {
		this.checkProcessThread();
		CallSession session = this.sessions.get(callIndex);
		if ("NO_MEDIA_EXCEPTION".equalsIgnoreCase(exceptionType)) {
			L.i(TAG, "CMP, handleCallException, NO_MEDIA_EXCEPTION");
		} else {
			if ("EXCEPTION_CONFIG_ERROR".equals(exceptionType)) {
				L.i(TAG, "onCallException, EXCEPTION_CONFIG_ERROR");
				rxBus.send(Message2.create(3024, exceptionType));
			} else if ("SIGNAL_TIMEOUT".equals(exceptionType)) {
				L.i(TAG, "onCallException, EXCEPTION_SIGNAL_TIMEOUT");
				rxBus.send(Message2.create(3024, exceptionType));
			} else if ("MEDIA_TIMEOUT".equals(exceptionType)) {
				L.i(TAG, "onCallException, EXCEPTION_MEDIA_TIMEOUT");
				rxBus.send(Message2.create(3024, exceptionType));
			} else {
				rxBus.send(Message2.create(3024, exceptionType));
				L.i(TAG, "onCallException, callIndex=" + callIndex);
			}

		}
	}


	/**
	 * Runs only when checkProcessThread passes. With a known session, it updates the session,
	 * posts it on 3004, and on disconnect removes it before broadcasting the map on 3080. With no
	 * session, only a disconnect is reported, using a placeholder session.
	 */
	@Override
	public void onCallStateChanged(int callIndex, String state,String callEvent,String meetingId,
								   String remoteURI, String vcnumber) {

		this.checkProcessThread();
		L.i(TAG, "CSLonCallStateChanged: callIndex: " + callIndex + ", state:" + state + ", reason:" + callEvent + ", "
				+ ", meetingId:"+meetingId+ ", remoteURI:" +remoteURI+ ", vcnumber:" +vcnumber);

		CallSession session = this.sessions.get(callIndex);
		if (session != null) {
			L.i(TAG, "onCallStateChanged call session: "+session.toString());
			int direction = session.direction;
			L.i(TAG, "direction:: "+direction);
			// Example: an incoming call (direction 1) reaching CALL_STATE_DISCONNECTED skips the
			// media-state update. An outgoing disconnect, or any other state, updates it.
			if (!"CALL_STATE_DISCONNECTED".equals(state) || direction != 1) {
				mediaStateManager.updateCallState(state);
			}

			session.getState();
			//如果是呼入-当接受或连接
			if (direction == 1 && ("CALL_STATE_OFFERING".equals(state) || "CALL_STATE_CONNECTED".equals(state))) {
				session.setAnswered(true);
			}

			session.setMeetingId(meetingId);
			session.setState(state);
			if ("CALL_STATE_DISCONNECTED".equals(state)) {
				L.i(TAG, "still in call comes call: " + sessions.size());
				// The reason is set before the 3004 send, so the posted session carries it. The
				// session is removed only after the send.
				session.setDisconnectReason(callEvent);
				rxBus.send(Message2.create(3004, session));
				onCallDisconnected(callIndex, callEvent, session);
				L.i(TAG, "onCallStateChanged: session size " + this.sessions.size());
			} else{
				L.i(TAG, "not disconnected state" + session.toString());
				rxBus.send(Message2.create(3004, session));
			}
			// Runs after a disconnect removed the session, so the broadcast map no longer holds
			// that call.
			broadcastSessions();
		} else {
			mediaStateManager.updateCallState(state);
			if ("CALL_STATE_DISCONNECTED".equals(state)) {
				// Direction 0, mode 0 and an empty URI fill the placeholder. It carries only the
				// index, state and reason.
				CallSession callSession = new CallSession(callIndex,"",0,0);
				callSession.setDisconnectReason(callEvent);
				callSession.setState(state);
				rxBus.send(Message2.create(3004, callSession));
			}else{
				L.e(TAG, "onCallStateChanged: ignore since session is null and not disconnected state");
			}
		}
	}

	/**
	 * Removing the last session here also stops and releases resources through removeSession.
	 */
	private void onCallDisconnected(int callIndex, String callEvent, CallSession session) {
		L.i(TAG, "onCallDisconnect called, callIndex=" + callIndex);
		removeSession(callIndex);// Reset session immediately
	}

	/**
	 * SparseArray.put replaces any session already at this index. startResources runs on every
	 * create, not only the first.
	 */
	private void createSession(int callIndex, int direction, int callMode, String number) {
		sessions.put(callIndex,new CallSession(callIndex,number, direction, callMode));
		callResourceManager.startResources();
		L.i(TAG, "onSessionCreated: session size " + callMode);
		L.i(TAG, "onSessionCreated: session size " + sessions.size());
	}

	/**
	 * Removing an absent index changes nothing in the map, but if the map is empty, resources are
	 * still stopped and released again.
	 */
	private void removeSession(int callIndex) {
		L.i(TAG, "onSessionRemove called, callIndex=" + callIndex);
		sessions.remove(callIndex);
		if(sessions.size() == 0){
			callResourceManager.stopResources();
			callResourceManager.releaseResources();
		}
	}

	private void broadcastSessions() {
		rxBus.send(Message2.create(3080, sessions));
	}

	@Override
	public void onCallReplace(CallReplaceEvent replaceEvent) {
		int oldCallIndex = replaceEvent.oldCallIndex;
		sessions.remove(oldCallIndex);
		rxBus.send(Message2.create(3076, replaceEvent.callIndex));
		resumeMedia();
	}

	@Override
	public void onVideoStreamRequested(String renderId, int width, int height, float fps) {
		this.streamUri = renderId;
		String maxRs = settings.getVideoMaxResolution();
		L.i(TAG, "onVideoStreamRequested videoMaxResolutionTx: "+maxRs);
		if("1280_720".equals(maxRs)){
			callResourceManager.startVideoStream(renderId, 1280, 720, 30);
		}else {
			callResourceManager.startVideoStream(renderId, width, height, fps);
		}
	}

	@Override
	public void onRecordStatusNotification(int callIndex, boolean isRecording, String displayName){
		Message message = Message.obtain();
		message.what = 3005;
		message.getData().putInt("callIndex", callIndex);
		message.getData().putBoolean("isStart",isRecording);
		message.getData().putString("displayname",displayName);
		rxBus.send(Message2.create(3005, message));
	}

	@Override
	public void onConfMgmtStateChanged(int callIndex, String operation, boolean chairmanMode, boolean muteDisable, boolean feccDisable, boolean contentDisable) {
		boolean muteInput = mediaStateManager.isMicMuted();
		Message message = Message.obtain();
		message.what = 3103;
		message.getData().putInt("callIndex", callIndex);
		message.getData().putString("opeartion",android.utils.StringUtils.valueOf(operation,""));
		message.getData().putBoolean("muteDisable",muteDisable);
		message.getData().putBoolean("feccDisable",feccDisable);
		message.getData().putBoolean("contentDisable",contentDisable);
		message.getData().putBoolean("chairmanMode",chairmanMode);
		message.getData().putBoolean("muteInput",muteInput);
		L.i(TAG,"isMuteDisable:" + muteDisable);
		rxBus.send(Message2.create(3103, message));
	}

	/**
	 * Runs only when checkProcessThread passes, and always passes false as the third engine
	 * argument.
	 */
	public void startRecording(int callIndex, String recordId) {
		L.i(TAG, "user drop callModuleProcessor index == " + callIndex + "remoteUri==" + recordId);
		this.checkProcessThread();
		callSdk.startRecording(callIndex, recordId,false);
	}

	@Override
	public void onRecordingStateChanged(String stateCode, RecordingState recordingState, String displayName){
		Message message = Message.obtain();
		message.what = 3108;
		message.getData().putString("recordreason",android.utils.StringUtils.valueOf(stateCode,""));
		message.getData().putParcelable("record_state",recordingState);
		message.getData().putString("record_mode",android.utils.StringUtils.valueOf(displayName,""));
		rxBus.send(Message2.create(3108, message));
	}

	public void stopRecording(int callIndex, String recordId) {
		this.checkProcessThread();
		callSdk.stopRecording(callIndex, recordId);
	}

	@Override
	public void onVideoStreamReleased(String renderId) {
		//ignore
	}

	@Override
	public void onAudioStreamRequested(String peerId, int rank) {
		mediaStateManager.onAudioStreamRequested(peerId, rank);
	}

	@Override
	public void onAudioStreamReleased(String peerId, int rank) {
		mediaStateManager.onAudioStreamReleased(peerId, rank);
	}

	@Override
	public void onAudioStreamReceived(String peerId, int rank) {
		rxBus.send(Message2.create(3105, rank, peerId));
		mediaStateManager.onAudioStreamReceived(peerId, rank);
	}

	@Override
	public void onAudioStreamRemoved(String peerId, int rank) {
		mediaStateManager.onAudioStreamRemoved(peerId, rank);
	}

	@Override
	public void onLayoutChanged(boolean someone, boolean observing, boolean b2, int mainIndex, ArrayList<SDKLayoutInfo> data) {
		if (Optionals.isEmtpy(data)) {
		} else {
			//Observing状态变化，取消双流
			boolean preIsObserving = !Optionals.isEmtpy(layoutInfos) && allLayoutsObserving(layoutInfos);
			boolean nowIsObserving = allLayoutsObserving(data);
			if(preIsObserving && !nowIsObserving){
				for (int i=0;i<sessions.size();i++) {
					CallSession session = sessions.valueAt(i);
					if("CALL_STATE_CONNECTED".equals(session.getState())){
						if (3 == session.getCallMode()) {
							session.setCallMode(0);
							broadcastSessions();
							rxBus.sendSticky(Message2.create(3083, session.callIndex));
							break;
						}
					}
				}
			}
		}
		// Stored even when empty, so the next call compares against this list.
		layoutInfos = data;
		L.i(TAG,"layout info is "+data.toString());
		// Publishing moves to an io thread. publishLayout sends the original data, which is the
		// same list as recvData.
		Observable.just(data).observeOn(Schedulers.io()).subscribe(recvData -> publishLayout(someone,observing,b2,mainIndex,data,recvData));
	}

	private void publishLayout(boolean someone, boolean observing, boolean b2, int mainIndex, ArrayList<SDKLayoutInfo> data, ArrayList<SDKLayoutInfo> data2) {
			rxBus.send(Message2.create(3025, new LayoutData(someone, observing, b2, mainIndex, data)));
	}

	@Override
	public void onRosterChanged(CallSdkJniListener.PostRosterInfo rosterInfo) {
		// Roster updates are sent on 3026 from an io thread rather than the engine's callback
		// thread.
		Observable.just(rosterInfo).observeOn(Schedulers.io()).subscribe(recvData -> publishRoster(rosterInfo,recvData));
	}

	private void publishRoster(CallSdkJniListener.PostRosterInfo rosterInfo, CallSdkJniListener.PostRosterInfo recvData) {

		rxBus.send(Message2.create(3026, rosterInfo));
	}

	@Override
	public void onVideoStatusChange(int i) {
		L.e(TAG,"onVideoStatusChange videoStatus="+i);
		rxBus.sendSticky(Message2.create(3107, i));
	}

	@Override
	public void onEventReport(String s) {
		rxBus.sendSticky(Message2.create(3029, s));
	}

	@Override
	public void onContentStateChanged(ContentStateInfo contentStateInfo) {
		L.e(TAG,"content info = "+contentStateInfo.toString());
		rxBus.sendSticky(Message2.create(3067, contentStateInfo));
	}

	@Override
	public void switchSpeakerOnMode(boolean flag) {
		L.e(TAG, "switchSpeakerOnMode flag = " + flag);
		mediaStateManager.setSpeakerOnMode(flag);
	}

	@Override
	public void setSpeakerMute(boolean flag) {
		Log.i(TAG,"print setSpeakerMute-->mute ="+flag);
		mediaStateManager.setSpeakerMuted(flag);
	}

	@Override
	public void onNetworkIndicatorLevel(int i) {
		L.e(TAG, "onNetworkIndicatorLevel level=" + i);
		rxBus.sendSticky(Message2.create(3106, i));
	}

	@Override
	public void onIMNotification(int callIndex, String type, String values) {
		// Type and values go under the "nofitication_" keys exactly as spelled, because the bundle
		// keys are the payload layout.
		Message message = Message.obtain();
		message.what = 3112;
		message.getData().putInt("callIndex", callIndex);
		message.getData().putString("nofitication_type", type);
		message.getData().putString("nofitication_values", values);
		rxBus.send(Message2.create(3112, message));
	}


	@Override
	public void onDualStreamStateChanged(int callIndex, int state, int mode, String title, int type) {
		L.i("onDualStreamStateChange: callIndex "+ callIndex + " state " + state + " mode " + mode +" reason "+title);
		Message message = Message.obtain();
		message.what = 3115;
		message.getData().putInt("callIndex", callIndex);
		message.getData().putInt("dualStreamState",state);
		message.getData().putInt("dualStreamMode",mode);
		message.getData().putString("dualStreamReason",title);
		message.getData().putInt("dualStreamType",type);
		rxBus.send(Message2.create(3115, message));
	}

	@Override
	public void onWhiteboardStateChanged(String url) {
		Message message = Message.obtain();
		message.what = 3093;
		message.getData().putString("whiteboardData", url);
		rxBus.send(Message2.create(3093, message));
	}

	@Override
	public void onAiFaceRecv(String coord) {
		L.i(TAG, "onAiFaceRecv:" + coord);
		Message message = Message.obtain();
		message.what = 3116;
		message.getData().putString("aiParam", coord);
		L.i(TAG, "onAiFaceRecv, "+(message.getData() == null));
		rxBus.sendSticky(Message2.create(3116, message));
	}

	@Override
	public void onLocalFaceDetected(String coord) {
		L.i(TAG, "onLocalFaceDetected:" + coord);
		Message message = Message.obtain();
		message.what = 3117;
		message.getData().putString("localAiParam", coord);
		L.i(TAG, "onLocalFaceDetected, "+(message.getData() == null));
		rxBus.sendSticky(Message2.create(3117, message));
	}

	@Override
	public void onAiCaptionInfo(AICaptionInfo aiCaptionInfo) {
		Observable.just(aiCaptionInfo).observeOn(Schedulers.io()).subscribe(receiveData ->publishCaption(aiCaptionInfo,receiveData));
	}

	private void publishCaption(AICaptionInfo aiCaptionInfo, AICaptionInfo receiveData) {
		rxBus.send(Message2.create(3119, aiCaptionInfo));
	}


	/**
	 * Hands the string to the engine's notifyCallMsgReceived. The byte[] overload below uses the
	 * same entry point.
	 */
	public void sendCallMessage(String msg) {
		callSdk.notifyCallMsgReceived(msg);
	}

	public void sendCallMessageBytes(byte[] msgBytes) {
		callSdk.notifyCallMsgReceived(msgBytes);
	}

	/**
	 * The provision is serialized to JSON twice, once for the log and once for the engine. It goes
	 * through the same setConfig entry as setNetConfig.
	 */
	public void setProvision(Provision provision) {
		L.i(TAG, "onProvisionChanged:" + JsonUtil.toJson(provision));
		callSdk.setConfig(JsonUtil.toJson(provision));
	}

	public void setNetConfig(String config) {
		L.i(TAG, "set net config call, config: " + config);
		callSdk.setConfig(config);
	}

	public void setCustomLayout(CustomLayout customLayout){
		callSdk.customLayout(customLayout);
	}

	/**
	 * Throws IllegalArgumentException when the handler reports invalidate() as true. With a null
	 * handler, no check is made. applyLayoutMode, placeCall, addIncomingSession, setNetworkState,
	 * onPushStateChanged, onCallException, onCallStateChanged, startRecording and stopRecording
	 * all call it.
	 */
	private void checkProcessThread() {
		ProcessHandler handler = this.processHandler;
		if(handler != null && handler.invalidate()) {
			throw new IllegalArgumentException("Method must be called in process handler thread");
		}
	}

	/**
	 * A missing session is only logged, and the mute still reaches the mic, camera and engine.
	 * Audio mute reaches the engine only when notifyMCU is true, while video mute is always sent.
	 * Both post sticky 3084 with the mute as an int and the media type. Types must match the case
	 * labels exactly, spelling included; anything else is only logged.
	 */
	public void requestMediaMute(int callIndex, boolean mute, boolean notifyMCU, String mediaType) {

		CallSession session = sessions.get(callIndex);

		L.i(TAG, "requestMediaMute: " + session + "   mediaType:"+mediaType);

		if(session == null){
			L.e(TAG, "ignore requestMediaMute: session is null, callIndex: " + callIndex);
		}

		switch (mediaType){
			case "MeidaType_Audio":
				if(session!=null)
					session.setAudioMuted(mute);
				mediaStateManager.setMicMuted(mute);
				L.i(TAG, "request audio mute call, mute == " + mute);
				String state = mute? "microphone mute" : "microphone unmute";
				callSdk.setAudioEvent(state);
				if(notifyMCU) {
					callSdk.mute(callIndex, mediaType, mute);
				}
				rxBus.sendSticky(Message2.create(3084, Booleans.b2i(mute), mediaType));
				break;
			case "MeidaType_PeopleVideo":
				L.i(TAG, "request video mute call, mute == " + mute);
				// Audio-only mode keeps the camera off even when unmuting. Example: audioOnlyMode
				// true with mute false still calls disableVideo.
				if(!audioOnlyMode){
					if(mute){
						callResourceManager.disableVideo();
					}else {
						callResourceManager.enableVideo();
					}
				}else {
					callResourceManager.disableVideo();
				}
				if(session!=null)
					session.setVideoMuted(mute);
				callSdk.mute(callIndex, mediaType, mute);
				rxBus.sendSticky(Message2.create(3084, Booleans.b2i(mute), mediaType));
				break;
			default:
				L.i(TAG, "requestMediaMute: unknown media type: "+ mediaType);
				break;
		}
	}

	public void setAudioPeakMeter(boolean enabled) {
		callSdk.setAudioPeakMeterEnabled(enabled);
	}

	public void resetLayoutState() {
		callResourceManager.resetLayout();
	}

	public void releaseNetwork() {
		if (callResourceManager != null) {
			callResourceManager.releaseNetwork();
		}
	}

	public String getStreamUri(){
		return streamUri;
	}

	public void resumeMedia() {
		mediaStateManager.resume();
	}

	public void pauseMedia() {
		mediaStateManager.pause();
	}

	/**
	 * Read by switchCallMode, acceptCall and requestMediaMute to keep the camera off.
	 */
	private boolean audioOnlyMode;

	/**
	 * Turning the mode on disables video and resets the layout. Turning it off enables video and
	 * releases the network.
	 */
	public void setAudioOnlyMode(boolean audioOnlyMode) {
		if(callResourceManager == null){
			return;
		}
		this.audioOnlyMode = audioOnlyMode;
		if(audioOnlyMode){
			callResourceManager.disableVideo();
			callResourceManager.resetLayout();
		}else {
			callResourceManager.enableVideo();
			callResourceManager.releaseNetwork();
		}
	}

	public void startWhiteboard(int callIndex) {
		callSdk.whiteboardStart(callIndex);
	}

	public void stopWhiteboard(int callIndex) {
		callSdk.whiteboardStop(callIndex);
	}

	public void startDualStream(int callIndex ,int streamType , int sourceType) {
		callSdk.dualStreamStart( callIndex ,  streamType ,  sourceType);
	}

	public void stopDualStream(int callIndex ,int streamType , int sourceType) {
		callSdk.dualStreamStop( callIndex ,  streamType ,  sourceType);
	}

	public String getSigVersion(){
		return callSdk.getSigVersion();
	}

	/**
	 * Gives the engine its layout mode and audio feature; CallModule calls it before start.
	 */
	public void init() {
		applyLayoutMode();
		setAudioFeature();
	}

	public void start() {
		// Sends NetworkState.NONE until push has connected.
		notifyNetworkChanged();
	}

	public void refreshState() {
		broadcastSessions();
	}

	/**
	 * Toggles the camera directly, without consulting audioOnlyMode.
	 */
	public void setVideoPaused(boolean paused) {
		if (paused) {
			callResourceManager.disableVideo();
		} else {
			callResourceManager.enableVideo();
		}
	}

	public void stopCall() {
		// Ends every call with reason "CANCEL". resetCall does the same and then resets the
		// layout.
		dropAllCalls("CANCEL");
	}

	public void resetCall() {
		dropAllCalls("CANCEL");
		resetLayoutState();
	}

	/**
	 * The meeting id of the first call, or null without a call.
	 */
	public String getCallId() {
		// SparseArray keeps keys sorted, so valueAt(0) is the session with the smallest call
		// index.
		return sessions.size() == 0 ? null : sessions.valueAt(0).getMeetingId();
	}

	public void setVolume(int volume) {
		mediaStateManager.setVolume(volume);
	}

	public void setCallMode(int callMode) {
		callSdk.setCallMode(callMode);
	}

	public void setCallOption(int callIndex, boolean enabled) {
		callSdk.setCallOption(callIndex, enabled);
	}

	public void sendRemoteCommand(int type, String routerId, String json) {
		callSdk.sendRemoteCommand(type, routerId, json);
	}

	public void setBandwidthMode(int mode) {
		callSdk.setBandwidthMode(mode);
	}

	public void setVideoLayout(int deviceType, int width, int height) {
		callSdk.setVideoLayout(deviceType, width, height);
	}

	public void setPreviewLayout(int deviceType, int width, int height) {
		callSdk.setPreviewLayout(deviceType, width, height);
	}

	public void setServers(List<String> servers) {
		callSdk.setServers(servers);
	}

	/**
	 * Every engine request in this class goes through this instance. It is created with the
	 * object, before the constructor body runs.
	 */
	private ICallSdk callSdk = new CallSdkImpl();

	public void setVideoQuality(int quality){
		// Only 0, 2 and 3 are forwarded. Any other value, such as 1, is ignored without a log.
		switch (quality){
			case 0:
				callResourceManager.setVideoQuality(0);
				break;
			case 2:
				callResourceManager.setVideoQuality(2);
				break;
			case 3:
				callResourceManager.setVideoQuality(3);
				break;
		}
	}


	public void releaseMedia() {
		mediaStateManager.release();
	}

	public void subscribeRoster(List<String> resolutionList) {
		callSdk.subscribeRoster(resolutionList);
	}

	@Override
	public void onConfCall(int callIndex, CallInfo callInfo) {
		//ignore
	}

	@Override
	public void onCallEventReport(int i, String s, String s2) {
		//ignore
	}

	/**
	 * Incoming and conference calls reported here do not create sessions. Sessions come only from
	 * placeCall and addIncomingSession.
	 */
	@Override
	public void onIncommingCall(int callIndex, CallInfo callInfo) {
		//ignore
	}


	@Override
	public void onCDRReport(CdrEvent cdrResult) {
	}

	@Override
	public void onConfereeStateChanged(String oper, boolean isSync, String participants) {
		//ignore
	}
}
