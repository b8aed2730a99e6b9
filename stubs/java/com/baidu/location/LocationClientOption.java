/*
 * Stand-in for the Baidu location SDK's LocationClientOption (see LocationClient). It keeps the
 * settings; the stand-in client reads only scanSpan.
 */
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

    private LocationMode locationMode = LocationMode.Hight_Accuracy;
    private String coorType = "gcj02";
    private int scanSpan;
    /**
     * These settings are only stored and have no getter, so none changes a fix. The Baidu SDK acts
     * on them, for example adding an address only when setIsNeedAddress is on.
     */
    private boolean isNeedAddress, isNeedLocationDescribe, needDeviceDirect, locationNotify, ignoreKillProcess,
            isNeedLocationPoiList, ignoreCacheException, openGps, isNeedAltitude, openAutoNotifyMode;
    private int autoNotifyMinTimeInterval, autoNotifyMinDistance, autoNotifyLocSensitivity;

    public LocationMode getLocationMode() { return locationMode; }

    public void setLocationMode(LocationMode locationMode) { this.locationMode = locationMode; }

    public void setCoorType(String coorType) { this.coorType = coorType; }

    public int getScanSpan() { return scanSpan; }

    public void setScanSpan(int scanSpan) { this.scanSpan = scanSpan; }

    public void setIsNeedAddress(boolean value) { isNeedAddress = value; }

    public void setIsNeedLocationDescribe(boolean value) { isNeedLocationDescribe = value; }

    public void setNeedDeviceDirect(boolean value) { needDeviceDirect = value; }

    public void setLocationNotify(boolean value) { locationNotify = value; }

    public void setIgnoreKillProcess(boolean value) { ignoreKillProcess = value; }

    public void setIsNeedLocationPoiList(boolean value) { isNeedLocationPoiList = value; }

    public void SetIgnoreCacheException(boolean value) { ignoreCacheException = value; }

    public void setOpenGps(boolean value) { openGps = value; }

    public void setIsNeedAltitude(boolean value) { isNeedAltitude = value; }

    public void setOpenAutoNotifyMode() { openAutoNotifyMode = true; }

    public void setOpenAutoNotifyMode(int minTimeInterval, int minDistance, int locSensitivity) {
        openAutoNotifyMode = true;
        autoNotifyMinTimeInterval = minTimeInterval;
        autoNotifyMinDistance = minDistance;
        autoNotifyLocSensitivity = locSensitivity;
    }
}
