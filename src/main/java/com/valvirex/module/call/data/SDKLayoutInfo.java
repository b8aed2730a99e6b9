package com.valvirex.module.call.data;

/**
 * One participant's place in the engine's layout; the video state is a kLayoutState* name.
 */
public class SDKLayoutInfo {
    private final String layoutVideoState;

    /**
     * The state is kept as given, not checked.
     */
    public SDKLayoutInfo(String layoutVideoState) {
        this.layoutVideoState = layoutVideoState;
    }

    public String getLayoutVideoState() {
        return layoutVideoState;
    }

    @Override
    public String toString() {
        // Only the video state is printed.
        return "SDKLayoutInfo{" + layoutVideoState + "}";
    }
}
