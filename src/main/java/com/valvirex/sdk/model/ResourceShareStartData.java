package com.valvirex.sdk.model;

/**
 * A whiteboard share notice: action "start" or "stop" and the board's url.
 */
public class ResourceShareStartData {
    /**
     * No setters and no constructor arguments: both stay null unless filled from JSON.
     */
    private String action;
    private String url;

    public String getAction() {
        return action;
    }

    public String getUrl() {
        return url;
    }
}
