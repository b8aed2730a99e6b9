/*
 * Stand-in for the Baidu map SDK's BaiduMap (com.baidu.mapapi, not served), the map of a MapView.
 * It draws nothing: it keeps what the app sets on it (the overlays in the order added, the map
 * status, the user's position and how it is shown), which tests can read.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {
    private final List<OverlayOptions> overlays = new ArrayList<>();
    private boolean myLocationEnabled;
    private MyLocationConfiguration myLocationConfiguration;
    private MyLocationData myLocationData;
    private MapStatus mapStatus = new MapStatus.Builder().build();

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public MyLocationConfiguration getLocationConfiguration() { return myLocationConfiguration; }

    public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        myLocationConfiguration = configuration;
    }

    public MyLocationData getLocationData() { return myLocationData; }

    public void setMyLocationData(MyLocationData data) { myLocationData = data; }

    public void addOverlay(OverlayOptions options) { overlays.add(options); }

    public List<OverlayOptions> getOverlays() { return Collections.unmodifiableList(overlays); }

    public MapStatus getMapStatus() { return mapStatus; }

    public void setMapStatus(MapStatusUpdate update) { mapStatus = update.status; }
}
