/*
 * Tracks whether the app is in the foreground by counting activities between onActivityStarted and
 * onActivityStopped, in one lazily created singleton that registerToApplication hooks into the
 * Application. When that count moves between zero and non-zero, updateActivationState notifies
 * activate listeners and starts activedHook on a new thread. Each resume notifies resume listeners
 * and records topActivity. A second counter of created but not yet destroyed activities clears
 * topActivity when it reaches zero.
 */
package com.garvira.comm.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class SPAppLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * Started on a new thread on both transitions, into foreground and into background, so it must
     * read isActivated itself to learn which one happened.
     */
    public static Runnable activedHook = null;
    public static Activity topActivity = null;

    private static SPAppLifecycleHandler _instance = null;

    /**
     * mAlives counts created minus destroyed activities and mActives started minus stopped ones;
     * both are clamped at zero, so a stop or destroy for an uncounted activity cannot make them
     * negative.
     */
    private int mAlives = 0;
    private int mActives = 0;
    private boolean mFirstTime = true;

    private boolean mIsAlive = false;
    private boolean mIsActivated = false;

    private List<OnAppActivateListener> mActivateListeners = new ArrayList<>();
    private List<OnActivityResumeListener> mResumeListeners = new ArrayList<>();

    private Context mContext;

    public static boolean isActivated() { return instance().mIsActivated; }

    /**
     * Unregistering first keeps a repeated call from adding the callbacks twice. It also resets
     * the counters, so activities started before the call are not counted and the app reads as
     * background until the next onActivityStarted.
     */
    public static void registerToApplication(Application app) {
        unregisterToApplication(app);
        SPAppLifecycleHandler instance = instance();
        instance.mContext = app.getApplicationContext();
        app.registerActivityLifecycleCallbacks(instance);
        app.registerComponentCallbacks(instance);
    }

    public static void unregisterToApplication(Application app) {
        SPAppLifecycleHandler instance = instance();
        instance.mAlives = instance.mActives = 0;
        instance.mIsAlive = instance.mIsActivated = false;
        app.unregisterActivityLifecycleCallbacks(instance);
        app.unregisterComponentCallbacks(instance);
    }

    public static void addActivateListener(OnAppActivateListener listener) {
        SPAppLifecycleHandler instance = instance();
        if (!instance.mActivateListeners.contains(listener)) {
            instance.mActivateListeners.add(listener);
        }
    }

    public static void removeActivateListener(OnAppActivateListener listener) {
        instance().mActivateListeners.remove(listener);
    }

    public static void addResumeListener(OnActivityResumeListener listener) {
        SPAppLifecycleHandler instance = instance();
        if (!instance.mResumeListeners.contains(listener)) {
            instance.mResumeListeners.add(listener);
        }
    }

    public static void removeResumeListener(OnActivityResumeListener listener) {
        instance().mResumeListeners.remove(listener);
    }

    private SPAppLifecycleHandler() {
    }

    private synchronized static SPAppLifecycleHandler instance() {
        if (_instance == null) _instance = new SPAppLifecycleHandler();
        return _instance;
    }

    private void updateAliveState(boolean alive, Activity activity) {
        if (mIsAlive != alive) {
            mIsAlive = alive;
        }
    }

    /**
     * Only a flip notifies: with A visible, starting B (count 1 to 2) and later stopping A (2 to
     * 1) fire nothing; only 0 to 1 and 1 to 0 do. The background call gets the application context
     * because no activity is in front. topActivity is set inside the listener loop, so with no
     * listeners only onActivityResumed sets it.
     */
    private void updateActivationState(boolean active, Activity activity) {
        if (mIsActivated != active) {
            mIsActivated = active;
            for (OnAppActivateListener lr : mActivateListeners) {
                if (mIsActivated) {
                    topActivity = activity;
                    lr.onAppEnterForeround(activity);
                } else {
                    lr.onAppEnterBackground(mContext);
                }
            }
            if (activedHook != null) {
                Thread th = new Thread(activedHook);
                th.start();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Android starts the next activity before stopping the previous one, so switching
        // activities keeps the count above zero and reports no trip to the background.
        mActives = Math.max(0, mActives - 1);
        updateActivationState(mActives > 0, activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mAlives = Math.max(0, mAlives - 1);
        updateAliveState(mAlives > 0, activity);
        // topActivity becomes null once no counted activity remains, so callers must check it
        // before use.
        if (mAlives <= 0) {
            topActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mAlives += 1;
        updateAliveState(mAlives > 0, activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mActives += 1;
        updateActivationState(mActives > 0, activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        topActivity = activity;
        if (mFirstTime) {
            mFirstTime = false;
        }
        for (OnActivityResumeListener l : mResumeListeners) {
            l.onActivityResume(activity);
        }
    }

    public void onPowerOff(Context context) {

    }

    public static interface OnActivityResumeListener {
        void onActivityResume(Activity activity);
    }

    public static interface OnAppActivateListener {
        void onAppEnterForeround(Activity activity);
        void onAppEnterBackground(Context context);
    }

    @Override
    public void onTrimMemory(int level) {

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onLowMemory() {

    }
}
