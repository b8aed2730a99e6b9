/*
 * Stand-in for XPopup's BottomPopupView (com.lxj:xpopup is not served). A FrameLayout that, when
 * shown, inflates the subclass's getImplLayoutId() once, calls onCreate() once and lays itself at
 * the bottom of the activity's content over a dim backdrop; dismiss() removes it again.
 */
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class BottomPopupView extends FrameLayout {

    private boolean created;

    public BottomPopupView(Context context) {
        super(context);
        setBackgroundColor(Color.parseColor("#66000000"));
        setOnClickListener(v -> dismiss());
    }

    protected abstract int getImplLayoutId();

    protected void onCreate() {
    }

    /**
     * Shows and dismisses at once, with no slide animation; XPopup's BottomPopupView animates in
     * from the bottom and out again.
     */
    public BottomPopupView show() {
        if (!created) {
            View content = LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, false);
            content.setClickable(true);
            addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            created = true;
            onCreate();
        }
        if (getParent() == null) {
            ViewGroup root = ((Activity) getContext()).findViewById(android.R.id.content);
            root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return this;
    }

    public void dismiss() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }
}
