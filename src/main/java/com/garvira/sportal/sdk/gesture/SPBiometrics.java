package com.garvira.sportal.sdk.gesture;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import com.garvira.comm.app.SPApplication;

/**
 * Face recognition for the identity checks. The SDK carries no face engine: the system's own
 * check of the device user (its secure lock screen) stands in for it. The result comes to the
 * activity's onActivityResult with request code 36031.
 */
public class SPBiometrics {
    public static final int REQUEST_CODE_FACE_ID = 36031;

    /** Whether the last look found the check available. */
    public static boolean hasFaceID = false;

    /**
     * Also refreshes hasFaceID. It gives false without an app context or keyguard, or when the
     * device has no secure lock screen.
     */
    public static boolean isFaceIDValidated() {
        Context context = SPApplication.appContext();
        KeyguardManager km = context == null ? null : (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        hasFaceID = km != null && km.isDeviceSecure();
        return hasFaceID;
    }

    /**
     * reqId does not reach the system check. The caller tells the result apart only by
     * REQUEST_CODE_FACE_ID in onActivityResult.
     */
    public static void startFaceID(Activity activity, long reqId) {
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent = km.createConfirmDeviceCredentialIntent("身份验证", "请验证身份以继续");
        // Null when no secure lock screen is set. Then nothing starts and no result ever comes.
        if (intent != null) {
            activity.startActivityForResult(intent, REQUEST_CODE_FACE_ID);
        }
    }
}
