/*
 * Passes package install, replace and remove broadcasts to listeners, and each listener picks its
 * events with a bitmask of the ACTION_APP_* flags. startRecv and stopRecv manage one receiver
 * registered on the application context. The listener list is static and separate from it, and
 * stopRecv clears that list too.
 */
package com.garvira.comm.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garvira.PLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SPAppReceiver extends BroadcastReceiver {
    /**
     * Separate bits so a listener can combine them, e.g. ACTION_APP_ADDED | ACTION_APP_REMOVED =
     * 5.
     */
    public static final int ACTION_APP_ADDED = 1;
    public static final int ACTION_APP_REPLACED = 2;
    public static final int ACTION_APP_REMOVED = 4;

    /**
     * The list is synchronized; onReceive iterates over a copy of it, so listeners may be added or
     * removed during dispatch.
     */
    private static List<OnAppChangedListener> listeners = Collections.synchronizedList(new ArrayList<OnAppChangedListener >());
    private static SPAppReceiver instance = null;

    /**
     * Does nothing while a receiver exists, so repeated calls register only once. The package data
     * scheme is needed because these broadcasts carry package: URIs, and a filter without a data
     * scheme would not match them.
     */
    public static synchronized void startRecv(Context context) {
        if (instance == null) {
            context = context.getApplicationContext();
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                filter.addDataScheme("package");
                instance = new SPAppReceiver();
                context.registerReceiver(instance, filter);
            } catch (Exception e) {
                PLog.v(e);
            }
        }
    }

    /**
     * Also clears every listener, so each must be added again after the next startRecv.
     */
    public static synchronized void stopRecv(Context context) {
        if (instance != null) {
            context = context.getApplicationContext();
            try {
                context.unregisterReceiver(instance);
            } catch (Exception e) {
                PLog.v(e);
            }
            instance = null;
            listeners.clear();
        }
    }

    public static void addListener(OnAppChangedListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public static void removeListener(OnAppChangedListener l) {
        listeners.remove(l);
    }

    public static void clearListener() { listeners.clear(); }

    @Override
    public void onReceive(Context context, Intent intent) {
        int action = 0;
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            action = ACTION_APP_ADDED;
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            action = ACTION_APP_REPLACED;
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            action = ACTION_APP_REMOVED;
        }
        // The data string looks like package:com.example.app, and everything after the first colon
        // becomes packId. An unknown action or a missing data string notifies no one.
        String packId = intent.getDataString();
        if (action > 0 && packId != null) {
            int prefix = packId.indexOf(":");
            if (prefix != -1) {
                packId = packId.substring(prefix + 1);
            }
            for (OnAppChangedListener listener : new ArrayList<OnAppChangedListener>(listeners)) {
                try {
                    // With getAction() returning 5, added (1) and removed (4) events pass and
                    // replaced (2) is skipped, since 5 & 2 is 0. A listener that throws is logged
                    // and the rest still run.
                    if ((listener.getAction() & action) > 0) {
                        listener.onAppChanged(action, packId);
                    }
                } catch (Exception e) {
                    PLog.v(e);
                }
            }
        }
    }

    public static interface OnAppChangedListener {
        int getAction();
        void onAppChanged(int action, String packId);
    }
}
