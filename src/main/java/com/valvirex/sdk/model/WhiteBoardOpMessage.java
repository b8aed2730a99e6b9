package com.valvirex.sdk.model;

/**
 * Opens a whiteboard page (type 0): its url, media kind and size ("1280x720").
 */
public class WhiteBoardOpMessage extends BaseMessage {
    private String url;
    private int media;
    private String prop;

    public WhiteBoardOpMessage(String url, int media, String prop) {
        // Type 0 opens a page; media and prop are stored as given, not parsed.
        super(0);
        this.url = url;
        this.media = media;
        this.prop = prop;
    }

    public String getUrl() {
        return url;
    }

    public int getMedia() {
        return media;
    }

    public String getProp() {
        return prop;
    }
}
