package com.common.refresh.layout.footer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** The footer shown below the content while pulling up and loading, or when there is no more. */
public class ClassicsFooter extends TextView {

    /**
     * Texts that the layout sets on the footer: pull, loading and no more data.
     */
    public static final String TEXT_PULL = "上拉加载更多";
    public static final String TEXT_LOADING = "正在加载...";
    public static final String TEXT_NO_MORE = "没有更多数据了";

    public ClassicsFooter(Context context) {
        this(context, null);
    }

    public ClassicsFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 16dp of vertical padding, converted to pixels and truncated.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(0, padding, 0, padding);
        setGravity(Gravity.CENTER);
        // Opaque mid grey in ARGB.
        setTextColor(0xFF888888);
        setText(TEXT_PULL);
    }
}
