package com.garvira.comm.utils;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Process;

import com.garvira.PLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Thread, system property, package and device-admin helpers.
 */
public class SPSystemUtil {

    public static boolean isRunInMainThread() {
        // Threads without a Looper have myLooper() == null, so they count as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Sleeps without throwing; an interrupt ends the sleep early and stays set.
     */
    public static void sleepEx(long millis) {
        sleepEx(millis, 0);
    }

    public static void sleepEx(long millis, int nanos) {
        try {
            Thread.sleep(millis, nanos);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so callers up the stack can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * An android.os.SystemProperties value, "" when unset or unreadable.
     */
    public static String getProperty(String key) {
        try {
            // SystemProperties is not public SDK API, so it is reached by reflection and any
            // failure gives "".
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return String.valueOf(get.invoke(null, key));
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * The first signing certificate of the package, in hex; "" when the package is unknown.
     */
    @SuppressWarnings("deprecation")
    public static String getSignature(Context context, String pkgname) {
        try {
            Signature[] sigs = context.getPackageManager().getPackageInfo(pkgname, PackageManager.GET_SIGNATURES).signatures;
            if (sigs != null && sigs.length > 0) {
                // Only the first signer is used. toCharsString gives the certificate bytes as
                // lowercase hex.
                return sigs[0].toCharsString();
            }
        } catch (Exception e) {
            PLog.v(e);
        }
        return "";
    }

    /**
     * When the installed package was last written, in milliseconds; 0 when unknown.
     */
    public static long getAppPackTime(Context context) {
        try {
            // lastUpdateTime equals the first install time when the app was never updated.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (Exception e) {
            return 0;
        }
    }

    public static JSONArray getActiveAdmins(Context context) {
        JSONArray admins = new JSONArray();
        for (ComponentName cn : activeAdmins(context)) {
            admins.put(cn.flattenToString());
        }
        return admins;
    }

    public static List<String> getActiveAdminPkgnames(Context context) {
        List<String> pkgs = new ArrayList<>();
        for (ComponentName cn : activeAdmins(context)) {
            // Gives one entry per package, even when it has several admin components, in the order
            // they were first seen.
            if (!pkgs.contains(cn.getPackageName())) {
                pkgs.add(cn.getPackageName());
            }
        }
        return pkgs;
    }

    private static List<ComponentName> activeAdmins(Context context) {
        List<ComponentName> admins = null;
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            admins = dpm.getActiveAdmins();
        } catch (Exception e) {
            PLog.v(e);
        }
        // getActiveAdmins returns null when no admin is active, so callers always get a list.
        return admins != null ? admins : new ArrayList<ComponentName>();
    }

    /**
     * Ends a process that uses the network outside the tunnel: by pid, and by package for the
     * background processes of other apps.
     */
    public static void killProcess(Context context, int pid, String pkgname) {
        try {
            if (pid > 0) {
                // Runs before the package kill, so a known pid is ended even when no package name
                // is given.
                Process.killProcess(pid);
            }
            if (pkgname != null && pkgname.length() > 0) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Only background processes are affected, so a foreground app of that package
                // keeps running.
                am.killBackgroundProcesses(pkgname);
            }
        } catch (Exception e) {
            PLog.v(e);
        }
    }
}
