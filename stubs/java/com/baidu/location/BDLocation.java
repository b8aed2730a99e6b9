/*
 * Stand-in for the Baidu location SDK's BDLocation (see LocationClient): one position fix.
 */
package com.baidu.location;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final String province;
    private final String city;
    private final String addrStr;

    public BDLocation(double latitude, double longitude, String province, String city, String addrStr) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.province = province;
        this.city = city;
        this.addrStr = addrStr;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public String getProvince() { return province; }

    public String getCity() { return city; }

    public String getAddrStr() { return addrStr; }

    /** The device's heading in degrees, from the system property gaochi.location.direction (default 0). */
    public float getDirection() { return Float.parseFloat(System.getProperty("gaochi.location.direction", "0")); }
}
