/*
 * Application base class that installs MultiDex before anything else loads. On creation it stores
 * the application context and registers SPAppLifecycleHandler. It also keeps static process-wide
 * settings for an OEM name and a locale.
 */
package com.garvira.comm.app;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import java.util.Locale;

public class SPApplication extends Application {
    private static Context appContext;
    private static String oemName = "";
    private static Locale appLocale;

    public static String oemName() {
        return oemName;
    }

    public static void setOEMName(String name) {
        oemName = name != null ? name.trim() : "";
    }

    public static void setLocale(Locale _locale) {
        appLocale = _locale;
    }

    /**
     * True for any set locale whose language is not Chinese, e.g. fr_FR gives true and zh_CN
     * false. A null locale, or one whose text form is shorter than two characters, gives false.
     */
    public static boolean isLocale_En() {
        if (appLocale == null) return false;
        if (appLocale.toString().length() < 2) return false;
        return !appLocale.getLanguage().equalsIgnoreCase(Locale.CHINESE.getLanguage());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        spInitApp(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            MultiDex.install(this);
        } catch (Throwable e) {
        }
    }

    public static void spInitApp(Application app) {
        if (app != null) {
            appContext = app.getApplicationContext();
            SPAppLifecycleHandler.registerToApplication(app);
        }
    }

    public static Context appContext() { return appContext; }

    /**
     * Sets the context only while none is stored, so it never replaces one set by spInitApp.
     */
    public static void setAppContext(Context context) {
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    public static String getPkgName(Context context) {
        return context != null ? context.getPackageName() : "";
    }
}
