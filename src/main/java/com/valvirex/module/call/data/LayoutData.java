/*
 * Carries one layout update as public final fields set once in the constructor.
 */
package com.valvirex.module.call.data;

import java.util.ArrayList;

/**
 * A layout change as posted on the bus (3025).
 */
public class LayoutData {
    public final boolean someone;
    public final boolean observing;
    public final boolean b2;
    public final int mainIndex;
    public final ArrayList<SDKLayoutInfo> layouts;

    public LayoutData(boolean someone, boolean observing, boolean b2, int mainIndex, ArrayList<SDKLayoutInfo> layouts) {
        this.someone = someone;
        this.observing = observing;
        this.b2 = b2;
        this.mainIndex = mainIndex;
        // The list is stored by reference, so later changes made by the caller show through.
        this.layouts = layouts;
    }
}
