/*
 * Stand-in for the Baidu map SDK's SpatialRelationUtil (com.baidu.mapapi, not served): whether a
 * position lies within a circle (centre and radius in metres), by DistanceUtil's distance.
 */
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class SpatialRelationUtil {
    public static boolean isCircleContainsPoint(LatLng center, int radius, LatLng point) {
        return center != null && point != null && DistanceUtil.getDistance(center, point) <= radius;
    }
}
