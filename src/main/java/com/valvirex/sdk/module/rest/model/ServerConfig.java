package com.valvirex.sdk.module.rest.model;

/**
 * Server addresses the video service hands out (stored as JSON in the config).
 */
public class ServerConfig {
    /**
     * No setter; the value comes only from the stored JSON and is null when absent.
     */
    private String matrixApplicationServer;

    public String getMatrixApplicationServer() {
        return matrixApplicationServer;
    }
}
