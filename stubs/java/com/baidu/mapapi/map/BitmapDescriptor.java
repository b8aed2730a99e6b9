/*
 * Stand-in for the Baidu map SDK's BitmapDescriptor (com.baidu.mapapi, not served): an icon for
 * the map, a bitmap drawn from a view or a drawable resource of the app.
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The view's picture, or null for a resource icon. */
    public Bitmap getBitmap() { return bitmap; }

    /** The resource id, or 0 for a view's picture. */
    public int getResourceId() { return resourceId; }
}
