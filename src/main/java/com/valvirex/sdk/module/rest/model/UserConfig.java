package com.valvirex.sdk.module.rest.model;

/**
 * Per-user media settings the video service hands out (stored as JSON in the config).
 */
public class UserConfig {
    private String mediaConfig;
    private boolean enableFaceDetect;
    private String remoteSDKConfig;

    public String getMediaConfig() {
        return mediaConfig;
    }

    /**
     * A getter named get, not is; false when the JSON has no value.
     */
    public boolean getEnableFaceDetect() {
        return enableFaceDetect;
    }

    public String getRemoteSDKConfig() {
        return remoteSDKConfig;
    }
}
