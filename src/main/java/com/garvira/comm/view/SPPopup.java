/*
 * Base for alert dialogs whose buttons all report back to one object. build() assembles a
 * non-cancelable builder with orange message text and blue button text, then makes the dialog.
 * Every button click goes through onClick, which dismisses the dialog and calls close(). close()
 * tells the optional listener which button ended it, then hands the same code to the subclass
 * through onClosePopup. setTitle and setMessage change the live dialog and can be called from any
 * thread.
 */
package com.garvira.comm.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPSystemUtil;

/**
 * 弹出式操作框
 */
public abstract class SPPopup implements DialogInterface.OnClickListener, DialogInterface.OnShowListener {
    /**
     * Replaced each time createDialog runs; null until build() is called.
     */
    protected AlertDialog mDialog = null;
    protected SPPopupClosedListener mListener = null;

    protected SPPopup(SPPopupClosedListener listener) {
        mListener = listener;
    }

    /**
     * Builds the text as an HTML string, so any spans already on msg are lost and any markup
     * inside it is parsed.
     */
    public static CharSequence tintMessage(CharSequence msg) {
        return Html.fromHtml("<font color='#ff7900'>" + msg + "</font>");
    }

    public static CharSequence tintButtonText(CharSequence text) {
        return Html.fromHtml("<font color='#13a0d6'>" + text + "</font>");
    }

    private static int themeL() {
        return android.R.style.Theme_Material_Light_Dialog_Alert;
    }

    /**
     * Holo light below API 21; material light alert theme from 21 on.
     */
    public static int theme() {
        return (Build.VERSION.SDK_INT < 21) ? AlertDialog.THEME_HOLO_LIGHT : themeL();
    }

    private static int themeFSL() {
        return android.R.style.Theme_Material_Light_NoActionBar_Fullscreen;
    }

    public static int themeFS() {
        return (Build.VERSION.SDK_INT < 21) ? android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen : themeL();
    }

    protected AlertDialog.Builder build(Context context, CharSequence title, CharSequence msg, View view, CharSequence positiveText, CharSequence negativeText, CharSequence neutralText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme());
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(msg)) {
            builder.setMessage(tintMessage(msg));
        }
        // Together with setCanceledOnTouchOutside(false) in createDialog, this stops the back key
        // and outside taps from closing the dialog, so it ends through a button or list click.
        builder.setCancelable(false);
        if (view != null) {
            builder.setView(view);
        }
        if (!TextUtils.isEmpty(positiveText)) {
            builder.setPositiveButton(tintButtonText(positiveText), this);
        }
        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeButton(tintButtonText(negativeText), this);
        }
        if (!TextUtils.isEmpty(neutralText)) {
            builder.setNeutralButton(tintButtonText(neutralText), this);
        }
        createDialog(builder);
        return builder;
    }

    /**
     * Makes mDialog from the builder; a subclass that adds to the builder after build() calls it
     * again, so the dialog it shows is the one that dialog(), setTitle and setMessage reach.
     */
    protected void createDialog(AlertDialog.Builder builder) {
        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnShowListener(this);
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }

    public AlertDialog dialog() {
        return mDialog;
    }

    protected abstract void onClosePopup(int which);

    /**
     * Button codes map to the listener's three callbacks. A code of 0 notifies the listener of
     * nothing, and any other code, including list row indexes, is reported as neutral. The
     * subclass hook still runs for every code.
     */
    public void close(int which) {
        if (mListener != null) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                mListener.onDismissPositive(mDialog);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                mListener.onDismissNegative(mDialog);
                break;
            case 0:
                break;
            default:
                mListener.onDismissNeutral(mDialog);
                break;
            }
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        onClosePopup(which);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissing first means the isShowing check in close() skips a second dismiss.
        dialog.dismiss();
        close(which);
    }

    public SPPopup setTitle(final CharSequence title) {
        if (mDialog != null) {
            // Off the main thread, the same call is queued through SPIntentUtil.runOnMainThread
            // and checked again when it runs. This method returns at once, before the title
            // changes.
            if (SPSystemUtil.isRunInMainThread()) {
                mDialog.setTitle(title);
            } else {
                SPIntentUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        setTitle(title);
                    }
                }, 0);
            }
        }
        return this;
    }

    public SPPopup setMessage(final CharSequence msg) {
        if (mDialog != null) {
            if (SPSystemUtil.isRunInMainThread()) {
                mDialog.setMessage(tintMessage(msg));
            } else {
                SPIntentUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        setMessage(msg);
                    }
                }, 0);
            }
        }
        return this;
    }
}
