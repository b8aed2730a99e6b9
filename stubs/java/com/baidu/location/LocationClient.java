/*
 * Stand-in for the Baidu location SDK's LocationClient (com.baidu.lbsapi:location, not served),
 * which locates the device. This one reports the position given by the system properties
 * gaochi.location.lat, .lng, .province, .city and .address (defaults: central Beijing) on the main
 * thread once start() is called, again every scanSpan ms (1000 or more) until stop().
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            // The position is passed on as given, whatever coordinate type the option sets; the
            // SDK converts fixes to that type.
            BDLocation location = new BDLocation(
                    Double.parseDouble(System.getProperty("gaochi.location.lat", "39.9042")),
                    Double.parseDouble(System.getProperty("gaochi.location.lng", "116.4074")),
                    System.getProperty("gaochi.location.province", "北京市"),
                    System.getProperty("gaochi.location.city", "北京市"),
                    System.getProperty("gaochi.location.address", "北京市东城区正义路"));
            for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(location);
            }
            if (started && option.getScanSpan() >= 1000) handler.postDelayed(this, option.getScanSpan());
        }
    };

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (started) return;
        started = true;
        handler.post(report);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }
}
