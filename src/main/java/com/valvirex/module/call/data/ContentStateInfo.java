package com.valvirex.module.call.data;

/**
 * The content (screen share) state the engine reports, e.g. CONTENT_STATE_RECEIVING.
 */
public class ContentStateInfo {
    private final String state;

    /**
     * The engine's state name is kept as given; null is not checked.
     */
    public ContentStateInfo(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    @Override
    public String toString() {
        return "ContentStateInfo{state=" + state + "}";
    }
}
