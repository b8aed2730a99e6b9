/*
 * Stand-in for the Baidu map SDK's MapView (com.baidu.mapapi, not served): a plain View that holds
 * its BaiduMap (the state the app puts on the map); it shows no map, so the lifecycle calls do nothing.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() { return map; }

    public void onCreate(Context context, Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
