/*
 * Wraps FingerprintManagerCompat to run one fingerprint scan at a time and report its result
 * through SPFingerprintCallback. authenticate first checks for hardware and enrolled fingers and
 * reports a fixed message straight away if either is missing. Otherwise it cancels any earlier
 * scan, stores a new CancellationSignal and raises the shared authenticating flag before starting.
 * cancel lowers the flag and cancels the signal. While the flag is down, FPAuthCallback drops
 * every system event, so nothing reaches the caller after cancel.
 */
package com.garvira.comm.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.garvira.PLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class SPFingerprintUtil {
    private static final int FINGERPRINT_PERMISSION_REQUEST_CODE = 0;
    private static final String USE_FINGERPRINT = Manifest.permission.USE_FINGERPRINT;
    /**
     * Signal for the scan currently running, kept so that a new scan or cancel() can stop it.
     */
    private static CancellationSignal cs = null;
    /**
     * Shared by every FPAuthCallback instance: events are forwarded only while this is true.
     */
    private static AtomicBoolean authenticating = new AtomicBoolean(false);

    public static void requestPermission(Activity activity) {
        SPIntentUtil.requestPermission(activity, new String[]{USE_FINGERPRINT}, FINGERPRINT_PERMISSION_REQUEST_CODE);
    }

    public static boolean isAvailable(Context context) {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    public static boolean isHardwareDetected(Context context) {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        return fingerprintManager.isHardwareDetected();
    }

    public static void authenticate(Context context, SPFingerprintCallback callback) {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        FPAuthCallback fpAuthCallback = new FPAuthCallback(callback);
        if (!fingerprintManager.isHardwareDetected()) {
            if (callback != null) {
                callback.onFPAuthFailed("您的手机没有指纹设备");
            }
        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            if (callback != null) {
                callback.onFPAuthFailed("您的手机内还没有录入没有指纹，无法进行验证");
            }
        } else {
            // Stops the previous scan so that only one runs at a time.
            if (cs != null) {
                cs.cancel();
            }
            cs = new CancellationSignal();
            authenticating.set(true);
            // Starts the scan with no crypto object, flags 0 and the default handler.
            fingerprintManager.authenticate(null, 0, cs, fpAuthCallback, null);
        }
    }

    public static void cancel() {
        authenticating.set(false);
        if (cs != null) {
            cs.cancel();
        }
        cs = null;
    }

    private static class FPAuthCallback extends FingerprintManagerCompat.AuthenticationCallback {
        private SPFingerprintCallback mCallback;

        public FPAuthCallback(SPFingerprintCallback callback) {
            this.mCallback = callback;
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            if (authenticating.get()) {
                PLog.v("onAuthenticationError errMsgId=%d, errString=%s", errMsgId, errString);
                // The CANCELED error is not reported. Cancelling an earlier scan in authenticate
                // raises it while the flag is already true again, and it would otherwise reach
                // that scan's callback as a failure.
                if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    if (mCallback != null) {
                        mCallback.onFPAuthFailed(errString);
                    }
                }
            }
        }

        @Override
        public void onAuthenticationFailed() {
            // Called for a finger that does not match; the caller gets a fixed mismatch message.
            if (authenticating.get()) {
                if (mCallback != null) {
                    mCallback.onFPAuthFailed("指纹不一致");
                }
            }
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            if (authenticating.get()) {
                if (mCallback != null) {
                    mCallback.onFPAuthSucceeded();
                }
            }
        }
    }
}
