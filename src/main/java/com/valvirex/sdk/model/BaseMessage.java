package com.valvirex.sdk.model;

/**
 * A whiteboard message; "type" is its JSON key. 0 opens a page, 1 is a stroke, 3 asks for all
 * lines, 6 stops, 7 lists the pages.
 */
public class BaseMessage {
    /**
     * "type" is the JSON key, so the field name must stay.
     */
    private int type;

    public BaseMessage(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
