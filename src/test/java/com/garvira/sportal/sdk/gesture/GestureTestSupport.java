package com.garvira.sportal.sdk.gesture;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

/** Draws a gesture on the pad of SPGestureWidget the way a finger does. */
public final class GestureTestSupport {
    private GestureTestSupport() {
    }

    /** The widget's view: the one child of the pad, the second child of the screen's column. */
    public static View pad(View column) {
        return ((ViewGroup) ((ViewGroup) column).getChildAt(1)).getChildAt(0);
    }

    /** Touches the nodes of code (1..9, row by row) in order, then lets the widget settle. */
    public static void draw(View pad, String code) {
        shadowOf(Looper.getMainLooper()).idle();
        float size = pad.getWidth();
        float grid = size - 2 * 24 * pad.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= code.length(); i++) {
            int node = code.charAt(Math.min(i, code.length() - 1)) - '1';
            float x = size / 2 + (node % 3 - 1) * grid * 3 / 8;
            float y = size / 2 + (node / 3 - 1) * grid * 3 / 8;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : (i == code.length() ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE);
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
