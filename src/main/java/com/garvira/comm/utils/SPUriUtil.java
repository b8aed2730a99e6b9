package com.garvira.comm.utils;

import java.net.URL;

/**
 * URL parsing that returns null instead of throwing.
 */
public class SPUriUtil {
    public static URL parseURL(String url) {
        try {
            // Gives null for null, malformed text or an unknown protocol such as a bare
            // "host:port".
            return new URL(url);
        } catch (Exception e) {
            return null;
        }
    }
}
