/*
 * Shows a plain message dialog built by the SPPopup base: the static factories build it with a
 * title, a message and up to three button labels, show it at once and return the box.
 */
package com.garvira.comm.view;

import android.content.Context;

/**
 * 消息框
 */
public class SPPopupMsgBox extends SPPopup {

    protected SPPopupMsgBox(SPPopupClosedListener listener) {
        super(listener);
    }

    public static SPPopupMsgBox popup(Context context, CharSequence title, CharSequence msg) {
        // Passes no listener and only a positive button label.
        return msgbox(context, title, msg, null, "确定", null, null);
    }

    public static SPPopupMsgBox msgbox(Context context, CharSequence title, CharSequence msg, SPPopupClosedListener listener,
                                       CharSequence positiveText, CharSequence negativeText, CharSequence neutralText) {
        SPPopupMsgBox box = new SPPopupMsgBox(listener);
        box.build(context, title, msg, null, positiveText, negativeText, neutralText);
        // Shown before returning, so callers get a box that is already on screen.
        box.mDialog.show();
        return box;
    }

    @Override
    protected void onClosePopup(int which) {
    }
}
