// Stand-in for the video SDK's camera and capture resources (no camera here).
package com.valvirex.module.call.resource;

import android.content.Context;

/**
 * Stand-in for the SDK's camera and capture resources: there is no camera or video pipeline
 * here, so starting, stopping, switching and sizing them does nothing.
 */
public class CallResourceManager {

    public CallResourceManager(Context context) {
    }

    public void switchCamera(int cameraId) {
    }

    public void enableVideo() {
    }

    public void disableVideo() {
    }

    public void startResources() {
    }

    public void stopResources() {
    }

    public void releaseResources() {
    }

    public void startVideoStream(String renderId, int width, int height, float fps) {
    }

    public void setVideoQuality(int quality) {
    }

    public void resetLayout() {
    }

    public void releaseNetwork() {
    }
}
