/*
 * Measures a plain view as a square whose side is the smaller of the two sizes the parent offers.
 */
package com.garvira.comm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SPAspectRatioView extends View {
    public SPAspectRatioView(Context context) {
        super(context);
    }

    public SPAspectRatioView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public SPAspectRatioView(Context context, AttributeSet attrs, int defStyle) {      
        super(context, attrs, defStyle, 0);
    }

    public SPAspectRatioView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec modes are ignored, so an offer of 1080 by 600 yields a 600 by 600 view.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }
}
