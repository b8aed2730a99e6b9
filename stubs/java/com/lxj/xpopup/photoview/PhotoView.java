/*
 * Stand-in for XPopup's PhotoView (com.lxj:xpopup is not served): an ImageView that keeps the
 * largest zoom it is allowed; pinch zoom itself is left out.
 */
package com.lxj.xpopup.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private float maximumScale = 3f;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaximumScale(float maximumScale) {
        // Only stored and never applied. The library's PhotoView rejects a maximum that is not
        // above its medium scale.
        this.maximumScale = maximumScale;
    }
}
