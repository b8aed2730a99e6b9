/*
 * Persists gesture settings in the sportal_gesture shared preferences: a password hashed by
 * applying SPStringUtil.md5 twice, a face-auth flag and a face id. It also holds an in-memory
 * last-active timestamp read and written by SPGestureControl. setPassword and validatePassword
 * hash input the same way, so a check rehashes the input and compares it with the stored string.
 * The face id is cached in a volatile static field and generated from the current time when it is
 * absent or when a new one is requested.
 */
package com.garvira.sportal.sdk.gesture;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garvira.comm.utils.SPStringUtil;

public class SPGestureData {
    public static final String ARG_PAGE = "arg_page";
    public static final String ARG_FACE_ID = "face_id";
    public static final String ARG_METHOD = "method";
    public static final String ARG_IS_REGISTER = "is_register";
    public static final int DATA_GUIDE = 0;
    public static final int DATA_COMPARE = 1;
    public static final int DATA_REGISTER = 2;

    private static final String DATA_NAME = "sportal_gesture";
    private static final String KEY_PASSW = "password";
    private static final String KEY_FACE_AUTH = "face_auth_on";
    public static final String KEY_FACE_ID = "face_id";
    /**
     * Process-wide cache of the face id; an empty value means it has not been loaded yet.
     */
    public static volatile String face_id = "";

    /**
     * Removes every key in the preference file, but not the in-memory face_id or lasttime.
     */
    public static void cleanSp(Context context) {
        context.getSharedPreferences(DATA_NAME, 0).edit().clear().apply();
    }

    public static boolean hasPassword(Context context) {
        // Any nonempty stored hash counts as a password being set.
        String self = SPStringUtil.opt(context.getSharedPreferences(DATA_NAME, 0).getString(KEY_PASSW, ""));
        return self.length() > 0;
    }

    public static boolean hasFaceAuth(Context context) {
        return context.getSharedPreferences(DATA_NAME, 0).getBoolean(KEY_FACE_AUTH, false);
    }

    public static void setFaceAuth(Context context, boolean on) {
        context.getSharedPreferences(DATA_NAME, 0).edit().putBoolean(KEY_FACE_AUTH, on).apply();
    }

    /**
     * Without createNew, the lookup goes cache first, then preferences, and only when both are
     * empty does it generate and save "face_id@" plus the current millis. With createNew the id is
     * always regenerated. Either way the cache ends up holding the returned value.
     */
    public static String getFaceId(Context context, boolean createNew) {
        String faceid;
        if (!createNew) {
            faceid = face_id;
            if (TextUtils.isEmpty(faceid)) {
                faceid = context.getSharedPreferences(DATA_NAME, 0).getString(KEY_FACE_ID, "");
                if (TextUtils.isEmpty(faceid)) {
                    faceid = "face_id@" + System.currentTimeMillis();
                    context.getSharedPreferences(DATA_NAME, 0).edit().putString(KEY_FACE_ID, faceid).apply();
                }
            }
        } else {
            faceid = "face_id@" + System.currentTimeMillis();
            context.getSharedPreferences(DATA_NAME, 0).edit().putString(KEY_FACE_ID, faceid).apply();
        }
        face_id = faceid;
        return faceid;
    }

    public static boolean validatePassword(Context context, String passw) {
        // Null or empty input is rejected before hashing; otherwise the double hash of the input
        // must equal the stored string exactly.
        return !TextUtils.isEmpty(passw) && SPStringUtil.md5(SPStringUtil.md5(passw)).equals(context.getSharedPreferences(DATA_NAME, 0).getString(KEY_PASSW, ""));
    }

    public static void setPassword(Context context, String passw1) {
        SharedPreferences.Editor editor = context.getSharedPreferences(DATA_NAME, 0).edit();
        passw1 = SPStringUtil.opt(passw1);
        // An empty value after opt removes the key instead of storing a hash, so hasPassword then
        // reports false.
        if (!TextUtils.isEmpty(passw1)) {
            editor.putString(KEY_PASSW, SPStringUtil.md5(SPStringUtil.md5(passw1)));
        } else {
            editor.remove(KEY_PASSW);
        }
        editor.apply();
    }

    /**
     * Not persisted: milliseconds of the last background stamp, where 0 means none; it resets with
     * the process.
     */
    private static long lasttime;

    public static void setLastTime(long time) {
        lasttime = time;
    }

    public static long getLastTime() {
        return lasttime;
    }
}
