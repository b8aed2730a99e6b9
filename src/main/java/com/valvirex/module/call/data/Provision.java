/*
 * Collects account and media settings as plain fields with no getters. The four identity values
 * are fixed in the constructor, and every other field keeps its default (false, 0 or null) until
 * its setter is called. The field names match ConfigStore's default getters, such as userEmail and
 * getUserEmail or mid and getMid. A renamed field no longer lines up with its getter, and its JSON
 * key changes.
 */
package com.valvirex.module.call.data;

import java.util.List;

/**
 * The account and media settings handed to the engine as JSON (field names are the keys).
 */
public class Provision {
    private final String userNumber;
    private final String userEmail;
    private final long userId;
    /**
     * ConfigStore's getMid, the getter of the same name, returns the device id.
     */
    private final long mid;
    private String deviceType;
    private boolean enableIce;
    private boolean enableOpus;
    private boolean enableMulti720P;
    private boolean toggleCustomLayout;
    private String matrixApplicationServer;
    /**
     * The Tx and Rx frame-rate limits are ints and the resolution limits are strings; their
     * ConfigStore counterparts read the plain tx and rx settings.
     */
    private int maxFrameRateTx;
    private int maxFrameRateRx;
    private String maxResolutionTx;
    private String maxResolutionRx;
    /**
     * The list is stored by reference, not copied.
     */
    private List<String> encoderGroups;
    private String mediaConfig;
    private boolean enableFaceDetect;
    private String remoteSDKConfig;
    /**
     * Matches getSecurityKey in ConfigStore, which returns getSecurity.
     */
    private String securityKey;

    public Provision(String userNumber, String userEmail, long userId, long mid) {
        this.userNumber = userNumber;
        this.userEmail = userEmail;
        this.userId = userId;
        this.mid = mid;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setEnableIce(boolean enableIce) {
        this.enableIce = enableIce;
    }

    public void setEnableOpus(boolean enableOpus) {
        this.enableOpus = enableOpus;
    }

    public void setEnableMulti720P(boolean enableMulti720P) {
        this.enableMulti720P = enableMulti720P;
    }

    public void setToggleCustomLayout(boolean toggleCustomLayout) {
        this.toggleCustomLayout = toggleCustomLayout;
    }

    public void setMatrixApplicationServer(String matrixApplicationServer) {
        this.matrixApplicationServer = matrixApplicationServer;
    }

    public void setMaxFrameRateTx(int maxFrameRateTx) {
        this.maxFrameRateTx = maxFrameRateTx;
    }

    public void setMaxFrameRateRx(int maxFrameRateRx) {
        this.maxFrameRateRx = maxFrameRateRx;
    }

    public void setMaxResolutionTx(String maxResolutionTx) {
        this.maxResolutionTx = maxResolutionTx;
    }

    public void setMaxResolutionRx(String maxResolutionRx) {
        this.maxResolutionRx = maxResolutionRx;
    }

    public void setEncoderGroups(List<String> encoderGroups) {
        this.encoderGroups = encoderGroups;
    }

    public void setMediaConfig(String mediaConfig) {
        this.mediaConfig = mediaConfig;
    }

    public void setEnableFaceDetect(boolean enableFaceDetect) {
        this.enableFaceDetect = enableFaceDetect;
    }

    public void setRemoteSDKConfig(String remoteSDKConfig) {
        this.remoteSDKConfig = remoteSDKConfig;
    }

    public void setSecurityKey(String securityKey) {
        this.securityKey = securityKey;
    }
}
