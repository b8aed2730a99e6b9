/*
 * Declares the SDK's stored account, device and media settings and adds default methods that give
 * some of them a second name. Each default only forwards to an abstract getter or setter, so an
 * implementation stores a value once and both names see it. The one CallSettings override reports
 * the maximum Tx resolution as the call's maximum video resolution.
 */
package com.valvirex.sdk.module.config;

import com.valvirex.sdk.module.rest.model.ServerConfig;
import com.valvirex.sdk.module.rest.model.UserConfig;

import vulture.module.media.CallSettings;

/**
 * The SDK's stored settings. The default methods are the names CallModule reads them by.
 */
public interface ConfigStore extends CallSettings {
    /**
     * NemoSDK stores the call number from login here and sets it to "" on logout, after which
     * getCallerNumber and getUserNumber return "".
     */
    void setCallNumber(String callNumber);
    String getCallNumber();
    String getDeviceNumber();
    void setDeviceNumber(String deviceNumber);
    ServerConfig getServerConfig();
    void setServerConfig(ServerConfig serverConfig);
    void setExtId(String extId);
    void setExternalId(String externalId);
    String getSecurity();
    void setSecurity(String value);
    long getDeviceId();
    void setDeviceId(long deviceId);
    void setDeviceUri(String uri);
    String getDeviceUri();
    long getAdminId();
    String getDeviceDisplayName();
    void setDeviceDisplayName(String deviceDisplayName);
    long getUserId();
    void setUserId(long userId);
    void setRxFrameRate(int rxFrameRate);
    int getRxFrameRate();
    void setRxResolution(String rxResolution);
    String getRxResolution();
    void setTxFrameRate(int txFrameRate);
    int getTxFrameRate();
    /**
     * The Tx resolution and the video maximum Tx resolution are separate settings:
     * getMaxResolutionTx reads this one, while getVideoMaxResolution and getResolutionConfig read
     * the value given to setVideoMaxResolutionTx.
     */
    void setTxResolution(String txResolution);
    String getTxResolution();
    boolean isEnableIce();
    boolean isEnableMulti720P();
    boolean isEnableOpus();
    void setUserConfig(UserConfig userConfig);
    UserConfig getUserConfig();
    boolean isHardwareAccelerated();
    boolean isEnableCustomLayout();
    int getAudioSource();
    void setAudioSource(int audioSource);
    String getSigVersion();
    void setSigVersion(String sigVersion);
    int getSampleRate();
    int getOutputSampleRate();
    void setVideoMaxResolutionTx(String maxTx);
    String getVideoMaxResolutionTx();
    String getEngineType();

    @Override
    default String getVideoMaxResolution() {
        return getVideoMaxResolutionTx();
    }

    default String getCallerNumber() {
        return getCallNumber();
    }

    /** The account's number: the call number it logged in with. */
    default String getUserNumber() {
        return getCallNumber();
    }

    /** External accounts carry no e-mail. */
    default String getUserEmail() {
        return "";
    }

    /**
     * The mid is the device id, not the user or admin id.
     */
    default long getMid() {
        return getDeviceId();
    }

    /**
     * The device type is the engine type, which has no setter here.
     */
    default String getDeviceType() {
        return getEngineType();
    }

    default boolean isIceEnabled() {
        return isEnableIce();
    }

    default boolean isOpusEnabled() {
        return isEnableOpus();
    }

    default boolean isMulti720PEnabled() {
        return isEnableMulti720P();
    }

    default boolean isCustomLayoutEnabled() {
        return isEnableCustomLayout();
    }

    default String getSecurityKey() {
        return getSecurity();
    }

    default int getMaxFrameRateTx() {
        return getTxFrameRate();
    }

    default int getMaxFrameRateRx() {
        return getRxFrameRate();
    }

    default String getMaxResolutionTx() {
        return getTxResolution();
    }

    default String getMaxResolutionRx() {
        return getRxResolution();
    }

    default String getResolutionConfig() {
        return getVideoMaxResolutionTx();
    }

    /**
     * Forwards to setSigVersion; the signaling version has no separate value.
     */
    default void setSignalingVersion(String version) {
        setSigVersion(version);
    }
}
