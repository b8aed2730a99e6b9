/*
 * A spinner header whose measured height, at wrap_content, is about 56dp (40dp spinner plus 8dp
 * padding above and below), close to the refresh layout's trigger distance.
 */
package com.common.refresh.layout.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** The header shown above the content while pulling down and refreshing: a spinning progress. */
public class MaterialHeader extends FrameLayout {

    public MaterialHeader(Context context) {
        this(context, null);
    }

    public MaterialHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 40dp in pixels; at density 3.0 this is 120.
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(0, padding, 0, padding);
        addView(new ProgressBar(context), new LayoutParams(size, size, Gravity.CENTER));
    }
}
