package com.valvirex.sdk.model;

import java.util.List;

/**
 * The whiteboard's pages (p) and the current page index (c).
 */
public class PageListMessage extends BaseMessage {
    /**
     * p stays null and c 0 until they are filled from JSON.
     */
    private List<Object> p;
    private int c;

    public PageListMessage() {
        // Type 7 is the page list.
        super(7);
    }

    public List<Object> getP() {
        return p;
    }

    public int getC() {
        return c;
    }
}
