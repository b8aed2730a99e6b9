package com.garvira.comm.view;

import android.content.DialogInterface;

/**
 * Told which button closed an SPPopup; override the cases of interest.
 */
public class SPPopupClosedListener {
    /**
     * Every callback does nothing by default, so subclasses override only the buttons they use.
     */
    public void onDismissPositive(DialogInterface dialog) {
    }

    public void onDismissNegative(DialogInterface dialog) {
    }

    public void onDismissNeutral(DialogInterface dialog) {
    }
}
