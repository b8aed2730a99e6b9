/*
 * Stand-in for the Baidu map SDK's CoordType (com.baidu.mapapi, not served): the coordinate
 * system a position is given in; BD09LL is Baidu's latitude/longitude system.
 */
package com.baidu.mapapi;

public enum CoordType {
    BD09LL
}
