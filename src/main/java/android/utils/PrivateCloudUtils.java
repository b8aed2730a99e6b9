package android.utils;

/**
 * Private cloud mode: the SDK's hosts are replaced by one private address, given as the system
 * property "valvirex.private_cloud" (host or host:port). Without it the public hosts are used.
 */
public final class PrivateCloudUtils {
    private PrivateCloudUtils() {
    }

    public static boolean isPrivateCloudMode() {
        String address = getPrivateCloudAddress();
        // An empty property counts as unset, and the public hosts are used.
        return address != null && !address.isEmpty();
    }

    /**
     * Null when the property is not set.
     */
    public static String getPrivateCloudAddress() {
        return System.getProperty("valvirex.private_cloud");
    }
}
