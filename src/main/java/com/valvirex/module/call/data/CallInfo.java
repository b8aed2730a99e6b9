package com.valvirex.module.call.data;

/**
 * What the engine tells about a call offered to this device: the far end's uri, the call mode
 * (0 video, 1 audio) and the caller's name and number.
 */
public class CallInfo {
    private final String remoteURI;
    private final int callMode;
    private final String callerName;
    private final String callerNumber;

    /**
     * Nothing is checked; any string may be null.
     */
    public CallInfo(String remoteURI, int callMode, String callerName, String callerNumber) {
        this.remoteURI = remoteURI;
        this.callMode = callMode;
        this.callerName = callerName;
        this.callerNumber = callerNumber;
    }

    public String getRemoteURI() {
        return remoteURI;
    }

    public int getCallMode() {
        return callMode;
    }

    public String getCallerName() {
        return callerName;
    }

    public String getCallerNumber() {
        return callerNumber;
    }

    @Override
    public String toString() {
        // callerName is not part of this text.
        return "CallInfo{remoteURI=" + remoteURI + ", callMode=" + callMode + ", callerNumber=" + callerNumber + "}";
    }
}
