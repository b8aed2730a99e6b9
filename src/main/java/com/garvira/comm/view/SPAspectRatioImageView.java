/*
 * Sizes an image view so its height follows the drawable's own aspect ratio at the width the
 * parent offers. With no drawable, or a drawable that reports no intrinsic width, normal ImageView
 * measuring is used.
 */
package com.garvira.comm.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 宽高比为原图尺寸的 ImageView
 */
public class SPAspectRatioImageView extends ImageView {
    /** 是否启用宽高比 */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean mAspectRatio = true;

    public SPAspectRatioImageView(Context context) {
        super(context);
    }

    public SPAspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public SPAspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SPAspectRatioImageView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (!mAspectRatio || (drawable == null)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Width is the spec size whatever the mode, and height is scaled from it in integer math.
        // For example, width 1080 with a 400x300 drawable gives 300*1080/400 = 810.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int origWidth = drawable.getIntrinsicWidth();
        if (origWidth > 0) {
            int origHeight = drawable.getIntrinsicHeight();
            setMeasuredDimension(width, origHeight * width / origWidth);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
