package com.garvira.comm.entry;

import android.graphics.drawable.Drawable;

/**
 * What an APK file tells about itself: package, label, icon and description.
 */
public class SPApkInfo {
    /**
     * The APK file the other fields were read from.
     */
    public String apkpath;
    public String pkgname;
    public String appname;
    public Drawable icon;
    public CharSequence desc;
}
