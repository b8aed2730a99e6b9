package com.garvira.comm.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * Display measures and small view settings.
 */
public class SPViewUtil {
    public static float dp2px(Context context, float dp) {
        // Example: 16 dp on a density-2.0 screen is 32 px. Callers cast the result to int, which
        // drops fractions.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static Point screenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The size follows the current orientation, so width and height swap on rotation.
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public static boolean isLandscape(Context context) {
        return SPDeviceUtil.isLandscape(context);
    }

    /**
     * The soft keyboard does not open by itself when the screen shows; the field opens it when
     * tapped.
     */
    public static void disableAutoKB(Activity activity, EditText edit) {
        // The window flag alone is not enough while the field holds focus, so focus is cleared as
        // well.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        edit.clearFocus();
    }
}
