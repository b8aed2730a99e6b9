package com.garvira.comm.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.garvira.comm.utils.SPViewUtil;

/**
 * 等待框: a spinner with a message that the caller updates and closes.
 */
public class SPPopupWaiting extends SPPopup {

    protected SPPopupWaiting(SPPopupClosedListener listener) {
        super(listener);
    }

    /**
     * A cancel button is shown only when cancelText is given.
     */
    public static SPPopupWaiting popup(Context context, CharSequence title, CharSequence cancelText, SPPopupClosedListener listener) {
        SPPopupWaiting box = new SPPopupWaiting(listener);
        LinearLayout root = new LinearLayout(context);
        // 16 dp of padding on each side around the spinner.
        int padding = (int) SPViewUtil.dp2px(context, 16f);
        root.setPadding(padding, padding, padding, padding);
        root.addView(new ProgressBar(context));
        // The message line is set through setMessage, so an empty one is reserved here.
        box.build(context, title, " ", root, null, cancelText, null);
        box.mDialog.show();
        return box;
    }

    @Override
    protected void onClosePopup(int which) {
    }
}
