package com.valvirex.sdk.otf;

/**
 * The outcome of NemoSDK's login, delivered on the main thread.
 */
public interface ConnectNemoCallback {
    /**
     * NemoSDK.loginExternalAccount always passes false for isDetectingNetworkTopology.
     */
    void onSuccess(LoginResponseData data, boolean isDetectingNetworkTopology);

    /**
     * NemoSDK.loginExternalAccount passes -1 for every failure.
     */
    void onFailed(int code);

    void onNetworkTopologyDetectionFinished(LoginResponseData data);
}
