/*
 * Runs a gesture-password check in a dialog that cannot be cancelled, and reports how it ends
 * through OnSPGestureCallback. The static mCurrent tracks at most one holder: popup() dismisses
 * the tracked one before showing its own, and replacePopup() rebuilds the check on another
 * activity with the same settings. SPGestureWidget passes each drawn code to OnGestureCode.
 * SPGestureData validates it, and this holder counts the wrong codes until MAX_TRIES closes the
 * check as failed.
 */
package com.garvira.sportal.sdk.gesture;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvira.comm.view.SPPopup;

import java.util.Locale;

/**
 * The gesture check: a popup over the activity where the user draws the stored gesture. It
 * closes with OnGestureClose(CLOSE_VERIFIED) on the right gesture and CLOSE_FAILED after
 * MAX_TRIES wrong ones; it cannot be dismissed otherwise. When face checks are allowed and
 * available, a button hands over to SPBiometrics (its result goes to the activity).
 */
public class SPGestureHolder implements SPGestureWidget.GPCallback, View.OnClickListener {
    public static final int CLOSE_VERIFIED = 1;
    public static final int CLOSE_FAILED = 2;
    /**
     * A holder closes as failed on its fifth wrong gesture. The count belongs to the holder, so a
     * holder rebuilt by replacePopup starts again at zero.
     */
    public static final int MAX_TRIES = 5;

    public interface OnSPGestureCallback {
        void OnGestureClose(int errcode);
    }

    /**
     * Holds the holder whose dialog popup() last showed. Only that holder's own dismiss() resets
     * it, so an older holder closing cannot clear a newer one.
     */
    private static SPGestureHolder mCurrent;

    private final boolean mFullscreen;
    private final boolean mFaceAllowed;
    private final long mReqID;
    private final OnSPGestureCallback mCallback;
    private Activity mActivity;
    private Dialog mDialog;
    private TextView mPrompt;
    private int mTries;

    private SPGestureHolder(boolean fullscreen, boolean faceAllowed, long reqId, OnSPGestureCallback callback) {
        mFullscreen = fullscreen;
        mFaceAllowed = faceAllowed;
        mReqID = reqId;
        mCallback = callback;
    }

    public static SPGestureHolder build(Activity activity, boolean fullscreen, OnSPGestureCallback callback) {
        return build(activity, fullscreen, false, 0, callback);
    }

    public static SPGestureHolder build(Activity activity, boolean fullscreen, boolean faceAllowed, long reqId, OnSPGestureCallback callback) {
        SPGestureHolder holder = new SPGestureHolder(fullscreen, faceAllowed, reqId, callback);
        holder.mActivity = activity;
        return holder;
    }

    /** Shows the check over the activity, in place of one already showing. */
    public void popup(Activity activity) {
        clearPopup();
        mActivity = activity;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.WHITE);
        mPrompt = new TextView(activity);
        mPrompt.setGravity(Gravity.CENTER);
        mPrompt.setTextColor(Color.BLACK);
        mPrompt.setText("请绘制手势密码");
        root.addView(mPrompt, new LinearLayout.LayoutParams(-1, -2));
        FrameLayout pad = new FrameLayout(activity);
        // Height 0 with weight 1 gives the gesture pad all the height left over after the prompt
        // and the optional button.
        root.addView(pad, new LinearLayout.LayoutParams(-1, 0, 1));
        new SPGestureWidget(activity, this).setParentViewGroup(pad);
        // isFaceIDValidated also refreshes SPBiometrics.hasFaceID. The button appears only when
        // face checks are allowed and the device has a secure lock screen.
        if (mFaceAllowed && SPBiometrics.isFaceIDValidated()) {
            Button face = new Button(activity);
            face.setText("人脸识别");
            face.setOnClickListener(this);
            root.addView(face, new LinearLayout.LayoutParams(-1, -2));
        }
        mDialog = new Dialog(activity, mFullscreen ? android.R.style.Theme_Material_Light_NoActionBar_Fullscreen : SPPopup.theme());
        // Back and outside touches cannot close the check. Only close(), dismiss() or clearPopup()
        // end it.
        mDialog.setCancelable(false);
        mDialog.setContentView(root);
        mDialog.show();
        mCurrent = this;
    }

    /** Moves a showing check to the activity, or shows a new one there when check is true. */
    public static void replacePopup(Activity activity, boolean check, OnSPGestureCallback callback) {
        // A check tracked on another activity is rebuilt here with its settings and the new
        // callback, and popup() dismisses the old one first. When the check is already on this
        // activity, nothing happens.
        if (mCurrent != null && mCurrent.mActivity != activity) {
            build(activity, mCurrent.mFullscreen, mCurrent.mFaceAllowed, mCurrent.mReqID, callback).popup(activity);
        } else if (mCurrent == null && check) {
            // A check created from here is always fullscreen and has no face button.
            build(activity, true, callback).popup(activity);
        }
    }

    /** Closes a showing check without a result. */
    public static void clearPopup() {
        if (mCurrent != null) {
            mCurrent.dismiss();
        }
    }

    public static boolean isPopuping() {
        return mCurrent != null && mCurrent.mDialog.isShowing();
    }

    private void dismiss() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (mCurrent == this) {
            mCurrent = null;
        }
    }

    private void close(int errcode) {
        dismiss();
        if (mCallback != null) {
            mCallback.OnGestureClose(errcode);
        }
    }

    @Override
    public void OnGestureCode(String code, SPGestureWidget widget) {
        if (SPGestureData.validatePassword(mActivity, code)) {
            SPGestureData.setLastTime(0);
            // The correct state shows for 300 ms before the dialog closes and the callback runs.
            widget.clearWithState(SPGestureWidget.STATE_CORRECT, 300, new Runnable() {
                @Override
                public void run() {
                    close(CLOSE_VERIFIED);
                }
            });
        } else if (++mTries >= MAX_TRIES) {
            close(CLOSE_FAILED);
        } else {
            // After two wrong gestures the prompt shows 3 tries left. Locale.ENGLISH keeps the
            // digits ASCII.
            mPrompt.setText(String.format(Locale.ENGLISH, "手势密码错误，还可以再试%d次", MAX_TRIES - mTries));
            widget.clearWithState(SPGestureWidget.STATE_WRONG, 800, null);
        }
    }

    @Override
    public void onClick(View v) {
        // Closes the dialog without calling mCallback. The face result reaches the activity's
        // onActivityResult instead.
        dismiss();
        SPBiometrics.startFaceID(mActivity, mReqID);
    }
}
