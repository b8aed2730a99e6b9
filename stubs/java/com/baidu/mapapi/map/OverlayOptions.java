/*
 * Stand-in for the Baidu map SDK's OverlayOptions (com.baidu.mapapi, not served): what is drawn
 * over the map (a circle, a marker), kept by BaiduMap.addOverlay.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
