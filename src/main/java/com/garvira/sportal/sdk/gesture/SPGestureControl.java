/*
 * Drives gesture-lock verification from static state shared by all its methods: the user id, an
 * expiry window in milliseconds and a callback. startVerify stores these values and, when the
 * window is positive, registers one GestureTrigger with the app lifecycle handler. When the app
 * goes to the background, the trigger stamps the last-active time in SPGestureData if none is
 * held. When the app returns to the foreground, the trigger builds a gesture popup once the
 * elapsed time exceeds the window. A window of zero or less unregisters the trigger and erases the
 * stored password and timestamp.
 */
package com.garvira.sportal.sdk.gesture;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.garvira.comm.app.SPAppLifecycleHandler;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.sportal.sdk.app.SPGestureActivity;

public class SPGestureControl {

    public static final int POINT_STATE_NORMAL = 0;
    public static final int POINT_STATE_SELECTED = 1;
    public static final int POINT_STATE_WRONG = 2;

    /**
     * A zero uid or a zero expireMills disables every time-based check below; startVerify sets
     * both and stopVerify zeroes them.
     */
    private static int uid;
    private static long expireMills;
    private static SPGestureHolder.OnSPGestureCallback callback;

    /**
     * Only ActivityNotFoundException gets a popup, which tells the developer to register
     * SPGestureActivity in the manifest; any other exception is dropped silently.
     */
    public static void configGesture(Context context) {
        try {
            Intent intent = new Intent(context, SPGestureActivity.class);
            context.startActivity(intent);
        } catch (Exception e) {
            if (e instanceof ActivityNotFoundException) {
                SPPopupMsgBox.popup(context,"错误","无法显示手势设置界面:\n请在 AndroidManifest.xml 中注册\n com.garvira.sportal.sdk.app.SPGestureActivity");
            }
        }
    }

    public static void startVerify(Activity context, int uid, int range, boolean checknow, SPGestureHolder.OnSPGestureCallback listener) {
        SPGestureControl.uid = uid;
        // A negative number of seconds is clamped to zero, which takes the disabling branch; for
        // example, range 30 gives expireMills 30000.
        if (range < 0) range = 0;
        SPGestureControl.expireMills = range * 1000L;
        SPGestureControl.callback = listener;
        if (expireMills > 0) {
            SPAppLifecycleHandler.addActivateListener(GestureTrigger.instance());
            if (uid > 0 && checknow) {
                // Backdating the timestamp by exactly the window makes it nonzero and already due,
                // so any later foreground check finds more than the window elapsed; the popup is
                // also shown right away.
                SPGestureData.setLastTime(System.currentTimeMillis() - expireMills);
                SPGestureHolder.build(context, true, listener).popup(context);
            } else {
                if (listener != null) try {
                    // Without a user or an immediate check, the listener is told that the gesture
                    // closed with code 0x01, and any exception it throws is swallowed.
                    listener.OnGestureClose(0x01);
                } catch (Exception e) {
                }
            }
        } else {
            // Disabling clears the timestamp, detaches the trigger and removes the saved password.
            SPGestureData.setLastTime(0);
            SPAppLifecycleHandler.removeActivateListener(GestureTrigger.instance());
            SPGestureData.setPassword(context, null);
        }
    }

    /**
     * Runs on the main thread after 100 ms and passes check as true when forced or when the same
     * expiry test as onAppActive holds; for example, expireMills 30000 with the last stamp 31 s
     * ago gives true.
     */
    public static void replaceVerify(Activity context, boolean force, SPGestureHolder.OnSPGestureCallback listener) {
        SPIntentUtil.runOnMainThread(new SPRunnable<Activity>(context) {
            @Override
            public void run() {
                boolean check = force || (uid > 0 && expireMills > 0 && SPGestureData.getLastTime() > 0
                        && (System.currentTimeMillis() - SPGestureData.getLastTime() > expireMills));
                SPGestureHolder.replacePopup(mUserObject, check, listener);
            }
        }, 100);
    }

    public static void closePopup() {
        SPIntentUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SPGestureHolder.clearPopup();
            }
        }, 0L);
    }

    public static boolean isPopuping() {
        return SPGestureHolder.isPopuping();
    }

    /**
     * Only uid and expireMills are zeroed; the callback, the timestamp and the lifecycle
     * registration stay, but every expiry check now fails.
     */
    public static void stopVerify() {
        uid = 0;
        expireMills = 0;
    }

    public static boolean isEnabled() {
        return uid > 0 && expireMills > 0;
    }

    public static long getExpireMills() {
        return expireMills;
    }

    public static void clearData(Context context) {
        SPGestureData.setLastTime(0);
        SPGestureData.setPassword(context, null);
    }

    /**
     * An activity whose intent carries sp_gesture_disable skips one check, and the extra is reset
     * to false so the next foreground event is checked again.
     */
    private static void onAppActive(Activity context, SPGestureHolder.OnSPGestureCallback callback) {
        Intent intent = context.getIntent();
        if (intent != null) {
            boolean disable = intent.getBooleanExtra("sp_gesture_disable", false);
            if (disable) {
                intent.putExtra("sp_gesture_disable", false);
                return;
            }
        }
        if (uid > 0 && expireMills > 0 && SPGestureData.getLastTime() > 0
                && (System.currentTimeMillis() - SPGestureData.getLastTime() > expireMills)) {
            // The isPopuping guard prevents stacking a second popup; the build is deferred 10 ms
            // on the main thread.
            if (!isPopuping()) {
                SPIntentUtil.runOnMainThread(new SPRunnable<Activity>(context) {
                    @Override
                    public void run() {
                        SPGestureHolder.build(mUserObject, true, callback).popup(mUserObject);
                    }
                }, 10);
            }
        }
    }

    /**
     * The background time is stamped only when no timestamp is held, so an earlier stamp,
     * including the backdated one from startVerify, is kept. When verification is disabled, 0 is
     * stored.
     */
    private static void onAppDeactive(Context context) {
        if (SPGestureData.getLastTime() == 0)
            SPGestureData.setLastTime(uid > 0 && expireMills > 0 ? System.currentTimeMillis() : 0);
    }

    /**
     * Lazily created singleton, so the add and remove calls in startVerify always refer to the
     * same listener object.
     */
    public static class GestureTrigger implements SPAppLifecycleHandler.OnAppActivateListener {
        private GestureTrigger() {
        }

        private static GestureTrigger _instance;

        private static synchronized GestureTrigger instance() {
            if (_instance == null) {
                _instance = new GestureTrigger();
            }
            return _instance;
        }

        @Override
        public void onAppEnterForeround(Activity context) {
            // Uses the callback saved by the latest startVerify, not one passed with the event.
            onAppActive(context, SPGestureControl.callback);
        }

        @Override
        public void onAppEnterBackground(Context context) {
            onAppDeactive(context);
        }
    }
}
