package com.valvirex.sdk.conference;

/**
 * Shows the conference screen of a call; set on CallModule by the host.
 */
public interface ConferenceLauncher {
    /**
     * callIndex is the engine's call index, as in CallSession.callIndex.
     */
    void launch(int callIndex);
}
