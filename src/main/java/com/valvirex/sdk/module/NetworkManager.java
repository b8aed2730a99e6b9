/*
 * Tracks connectivity and posts the current NetworkState on the message bus as type 1000 whenever
 * it differs from the last one posted. A refresh runs once at construction, on each connectivity
 * broadcast, and on each bus message of type 4163. Each refresh reads the active network, converts
 * it, and passes it through a change filter on a single-thread scheduler before posting.
 */
package com.valvirex.sdk.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.log.L;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.NetworkState;

import com.valvirex.bus.Message2;
import com.valvirex.bus.MessageBus;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;

public class NetworkManager extends BroadcastReceiver {
    private Context context;
    private boolean registered;
    /**
     * Last state posted; compared by equals to drop repeats, and written only on the single-thread
     * scheduler.
     */
    private NetworkState lastNetworkInfo;
    private final MessageBus messageBus;


    @Inject
    public NetworkManager(Context comtext, MessageBus messageBus)  {
        this.messageBus = messageBus;
        this.registerReceiver(comtext);
        // Must be set before the refresh below; while context is null, refreshNetworkState logs an
        // error and returns.
        this.context = comtext;
        refreshNetworkState();
        // Each bus message of type 4163 triggers a fresh read of the active network, whatever its
        // content.
        this.messageBus.observe(Integer.valueOf(4163)).subscribe(new Consumer() {
            @Override
            public void accept(Object obj) throws Exception {
                handleNetworkState((Message2) obj);
            }

            public void handleNetworkState(Message2 message) throws Exception {
                L.i("NetworkManager", "handleNetworkState: " + message.toString());
                NetworkManager.this.refreshNetworkState();
            }
        });
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        L.i("NetworkManager", "onReceive called, context=" + context + ", intent=" + intent);
        String action = intent.getAction();
        // Broadcasts with any other action are ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            refreshNetworkState();
        }
    }

    public void refreshNetworkState() {
        if (context == null) {
            L.e("NetworkManager","Context is null.");
            return;
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Null when no network is active; that null is still passed on for conversion.
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            handleNetworkInfo(info);
        } catch (Exception e) {
            // Any exception while reading the network is printed and logged, not rethrown.
            e.printStackTrace();
            L.e("NetworkManager","handleNetworkState exception, " + e.getMessage());
        }
    }

    private void handleNetworkInfo(NetworkInfo networkInfo) {

        // Schedulers.single() handles refreshes from the constructor, broadcasts and bus messages
        // one at a time, so the read and write of lastNetworkInfo never overlap; errors in any
        // step go to logError.
        Observable.just(android.util.NetworkStates.fromNetworkInfo(networkInfo)).observeOn(Schedulers.single()).filter((networkState) -> isNetworkChanged(networkState)).
                subscribe((networkState) -> onNetworkStateChanged(networkState), NetworkManager::logError);
    }

    private boolean isNetworkChanged(NetworkState networkState) throws Exception {
        // The first state is always treated as changed. Equal consecutive states are dropped,
        // using NetworkState's equals.
        boolean isSame = lastNetworkInfo != null && lastNetworkInfo.equals(networkState);
        if (!isSame) {
            lastNetworkInfo = networkState;
        }
        return !isSame;
    }

    private void onNetworkStateChanged(NetworkState networkState) throws Exception {
        sendNetworkState(networkState);
    }

    private static void logError(Throwable throwable) throws Exception {
        // The error is logged at info level, and that refresh ends without posting.
        L.i("NetworkManager", "error: " + throwable.getMessage());
    }


    public void registerReceiver(Context context) {
        registered = true;
        // From here, CONNECTIVITY_ACTION broadcasts reach onReceive.
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void sendNetworkState(NetworkState networkState) {
        L.i("NetworkManager", "sendNetworkState called, state=" + networkState);
        // CallModule handles type 1000 by passing the state to its processor.
        messageBus.post(Message2.obtain(1000, networkState));
    }
}
