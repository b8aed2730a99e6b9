/*
 * Picks the host the SDK connects to: in private-cloud mode both getters return the private-cloud
 * address, otherwise each returns a fixed dev or production host chosen by the static flag.
 */
package com.valvirex.sdk;

import android.utils.PrivateCloudUtils;

public class ServerAddresses {
    /**
     * Static, so one setting applies process-wide; false until setDevEnvironment is called.
     */
    private static boolean devEnvironment;

    public ServerAddresses() {
    }

    public static void setDevEnvironment(boolean dev) {
        devEnvironment = dev;
    }

    public static String getCloudHost() {
        if (PrivateCloudUtils.isPrivateCloudMode()) {
            return PrivateCloudUtils.getPrivateCloudAddress();
        } else {
            return devEnvironment ? "dev.videoconf.example" : "cloud.videoconf.example";
        }
    }

    public static String getSdkHost() {
        if (PrivateCloudUtils.isPrivateCloudMode()) {
            return PrivateCloudUtils.getPrivateCloudAddress();
        } else {
            return devEnvironment ? "testdevsdk.videoconf.example" : "sdk.videoconf.example";
        }
    }
}
