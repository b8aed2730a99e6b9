/*
 * Stand-in for the Baidu map SDK's MapStatusUpdate (com.baidu.mapapi, not served): a change of
 * the map's status, here to a whole new MapStatus.
 */
package com.baidu.mapapi.map;

public class MapStatusUpdate {
    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
