package com.valvirex.sdk.otf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.valvirex.bus.Message2;
import com.valvirex.bus.MessageBus;
import com.valvirex.module.call.data.CallInfo;
import com.valvirex.sdk.module.CallModule;
import com.valvirex.sdk.module.NetworkManager;
import com.valvirex.sdk.module.config.ConfigStore;
import com.valvirex.sdk.module.config.SoftConfig;
import com.valvirex.sdk.module.rest.VideoService;
import com.valvirex.sdk.module.whiteboard.WhiteBoardManager;

import java.util.HashMap;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The SDK's entry point for the host app. init builds the SDK's modules on one message bus; the
 * calls below are bus messages that CallModule handles. Call states arrive on the bus as 3004
 * (a CallSession), offered calls open the host's incoming-call screen.
 */
public class NemoSDK {
    /**
     * Built eagerly; every field stays null until init.
     */
    private static final NemoSDK INSTANCE = new NemoSDK();

    private Context context;
    private Class<? extends Activity> incomingCallActivity;
    private MessageBus messageBus;
    private ConfigStore config;

    public static NemoSDK getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the SDK for this application; incomingCallActivity is started with the extras
     * isIncomingCall, callIndex, callerName and callerNumber when a call is offered.
     */
    public synchronized void init(Context ctx, Class<? extends Activity> incomingCallActivity) {
        // Only the application context is kept, so no activity is held by the SDK.
        Context app = ctx.getApplicationContext();
        // The incoming-call screen is replaced on every init, even when the rest is already built.
        this.incomingCallActivity = incomingCallActivity;
        // A repeated init with the same application returns here, so modules and bus subscriptions
        // are not built twice.
        if (app == context) {
            return;
        }
        context = app;
        messageBus = new MessageBus();
        config = new SoftConfig(app, null);
        new CallModule(app, messageBus, config);
        new NetworkManager(app, messageBus);
        WhiteBoardManager whiteBoard = new WhiteBoardManager(messageBus);
        // The call number is read when 3093 arrives, not at init. The message's object is an
        // android.os.Message whose data holds "whiteboardData".
        messageBus.observe(3093).subscribe(m -> whiteBoard.startShare(config.getCallNumber(),
                ((Message) m.getObject()).getData().getString("whiteboardData")));
        // Offered calls are shown on the main thread.
        messageBus.observe(3104).observeOn(AndroidSchedulers.mainThread()).subscribe(this::showIncomingCall);
    }

    public MessageBus getMessageBus() {
        return messageBus;
    }

    /**
     * Logs the account into the video service; the call number it gets becomes this device's.
     * Throws IllegalStateException before init.
     */
    public void loginExternalAccount(String displayName, String externalUserId, ConnectNemoCallback callback) {
        checkInit();
        // The login request runs on an io thread.
        Observable.fromCallable(() -> VideoService.loginExternalAccount(displayName, externalUserId))
                .subscribeOn(Schedulers.io())
                .doOnNext(data -> {
                    // Settings are written and 4000 posted before the result moves to the main
                    // thread, so onSuccess already sees the new call number stored.
                    config.setExternalId(externalUserId);
                    config.setDeviceDisplayName(displayName);
                    config.setCallNumber(data.getCallNumber());
                    messageBus.post(Message2.obtain(4000));
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> callback.onSuccess(data, false), e -> callback.onFailed(-1));
    }

    /**
     * Ends every call and forgets the call number. Does nothing before init.
     */
    public void logout() {
        if (messageBus != null) {
            // The number is cleared only after posting, so subscribers that take the message on
            // the posting thread still read the old one.
            messageBus.post(Message2.obtain(3085, "LOGOUT"));
            config.setCallNumber("");
        }
    }

    /**
     * Has the video service make a meeting with this subject and password, then joins it.
     */
    public void createMeeting(String subject, String password) {
        checkInit();
        // The owner is read on the calling thread, before the request starts.
        String owner = config.getCallNumber();
        Observable.fromCallable(() -> VideoService.createMeeting(subject, owner))
                .subscribeOn(Schedulers.io())
                .subscribe(number -> call(number, password, subject),
                        e -> Log.e("NemoSDK", "createMeeting failed", e));
    }

    public void makeCall(String number, String password) {
        checkInit();
        call(number, password, null);
    }

    private void call(String number, String password, String subject) {
        HashMap<String, Object> params = new HashMap<>();
        // The password is put even when null; meeting_subject is added only for created meetings.
        params.put("callee_uri", number);
        params.put("password", password);
        if (subject != null) {
            params.put("meeting_subject", subject);
        }
        messageBus.post(Message2.obtain(3000, params));
    }

    public void hangup() {
        checkInit();
        messageBus.post(Message2.obtain(3082, "CANCEL"));
    }

    /**
     * Accepts or refuses the offered call callIndex. Does nothing before init.
     */
    public void answerCall(int callIndex, boolean accept) {
        if (messageBus != null) {
            // arg1 is the call index, arg2 -1, and the object the boolean accept.
            messageBus.post(Message2.obtain(3095, callIndex, -1, accept));
        }
    }

    private void showIncomingCall(Message2 message) {
        // A 3104 message carries a CallInfo; its call index comes in arg2, not arg1.
        CallInfo info = (CallInfo) message.getObject();
        // With no screen given, an offered call shows nothing here.
        if (incomingCallActivity != null) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
            // context.
            context.startActivity(new Intent(context, incomingCallActivity)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("isIncomingCall", true)
                    .putExtra("callIndex", message.getArg2())
                    .putExtra("callerName", info.getCallerName())
                    .putExtra("callerNumber", info.getCallerNumber()));
        }
    }

    private void checkInit() {
        if (messageBus == null) {
            throw new IllegalStateException("NemoSDK.init has not been called");
        }
    }
}
