/*
 * Gathers Android helpers for posting work to the main thread, starting activities and system
 * screens, sending and receiving local broadcasts, asking for runtime permissions, and starting
 * activities by reflection on an arbitrary object. The one piece of shared state is a main-looper
 * Handler, created lazily by runOnMainThread under the class lock and reused afterwards.
 * removeMainCallbacks does nothing until that Handler exists, and sendLocalBroadcast delivers its
 * intent through runOnMainThread rather than directly. Most methods catch their own failures and
 * either log them, show a toast, or return false or null.
 */
package com.garvira.comm.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class SPIntentUtil {
    /**
     * Lazily created by runOnMainThread; it stays null until the first post.
     */
    private static AtomicReference<Handler> mMainHandler = new AtomicReference<Handler>(null);

    /**
     * Synchronized so concurrent first calls create only one Handler. A null runnable is ignored,
     * and a negative delay is clamped to 0.
     */
    public static synchronized void runOnMainThread(Runnable runnable, long delayed) {
        if (runnable != null) {
            if (mMainHandler.get() == null) {
                mMainHandler.set(new Handler(Looper.getMainLooper()));
            }
            mMainHandler.get().postDelayed(runnable, delayed <= 0 ? 0 : delayed);
        }
    }

    /**
     * Before any post the Handler is null, so this does nothing.
     */
    public static synchronized void removeMainCallbacks(Runnable runnable) {
        if (mMainHandler.get() != null && runnable != null) {
            mMainHandler.get().removeCallbacks(runnable);
        }
    }

    /**
     * On the main thread a new Thread is started for each call; on any other thread the runnable
     * runs synchronously on the caller's thread.
     */
    public static void runOnNoneMainThread(Runnable runnable) {
        if (SPSystemUtil.isRunInMainThread()) {
            Thread t = new Thread(runnable);
            t.start();
        } else {
            runnable.run();
        }
    }

    /**
     * An Activity sends its whole task to the back; any other context starts the home launcher.
     * NEW_TASK is required because the application context is not an activity.
     */
    public static void gotoHome(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).moveTaskToBack(true);
        } else {
            Intent in = new Intent(Intent.ACTION_MAIN);
            in.addCategory(Intent.CATEGORY_HOME);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(in);
        }
    }

    /**
     * A null or empty pkgName means this app's own package. Returns true when at least one
     * activity in the package answers ACTION_MAIN with the given category; any exception yields
     * false.
     */
    public static boolean isInTianjiSpace(Context context, String pkgName) {
        boolean ret = false;
        try {
            String currentPackage = TextUtils.isEmpty(pkgName) ? context.getPackageName() : pkgName;
            Intent it = new Intent(Intent.ACTION_MAIN);
            it.addCategory("android.intent.category.360BYOD_LAUNCHER");
            it.setPackage(currentPackage);
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            List<ResolveInfo> lstApps = packageManager.queryIntentActivities(it, 0);
            if (lstApps != null && lstApps.size() > 0) {
                ret = true;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * 打开系统文件管理器并选择文件
     *
     * @param requestCode 返回码
     */
    public static boolean chooseFile(Activity activity, int requestCode, String action) {
        // With no action the picker uses ACTION_GET_CONTENT. The chosen file returns through
        // onActivityResult under requestCode.
        Intent intent;
        if (TextUtils.isEmpty(action)) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        } else {
            intent = new Intent(action);
        }
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent wrapperIntent = Intent.createChooser(intent, "请选择上传文件");

        //三星的“我的文件”，支持过滤
        Intent intentSam = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        intentSam.putExtra("CONTENT_TYPE", "*/*");
        intentSam.addCategory(Intent.CATEGORY_DEFAULT);

        //有该文件管理器才添加
        android.content.pm.PackageManager packageManager = activity.getPackageManager();
        if (packageManager.resolveActivity(intentSam, 0) != null) {
            wrapperIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentSam});
        }
        try {
            activity.startActivityForResult(wrapperIntent, requestCode);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "没有合适的文件管理器", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Returns null unless exactly one service matches; when one does, the intent is copied and the
     * copy is pinned to that component.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfoList == null || resolveInfoList.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = resolveInfoList.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);
        Intent newIntent = new Intent(implicitIntent);
        newIntent.setComponent(component);
        return newIntent;
    }

    /**
     * Opens the system uninstall prompt for the package URI; any failure to start it is silently
     * dropped.
     */
    public static void uninstall(Context context, String packageName) {
        try {
            Uri uri = Uri.fromParts("package", packageName, null);
            Intent intent = new Intent(Intent.ACTION_DELETE, uri);
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Errors are logged through PLog.v rather than thrown, as in the matching unregister method.
     */
    public static void registLocalReceiver(Context context, String action, BroadcastReceiver bc) {
        try {
            LocalBroadcastManager.getInstance(context).registerReceiver(bc, new IntentFilter(action));
        } catch (Throwable t) {
            PLog.v(t);
        }
    }

    public static void unregistLocalReceiver(Context context, BroadcastReceiver bc) {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(bc);
        } catch (Throwable t) {
            PLog.v(t);
        }
    }

    /**
     * Posted to the main thread with no delay, so the method returns before any receiver runs;
     * extras are copied into a fresh intent.
     */
    public static void sendLocalBroadcast(Context context, final String action, final Bundle extras) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(action);
                    if (extras != null) {
                        intent.putExtras(extras);
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } catch (Throwable t) {
                    PLog.v(t);
                }
            }
        }, 0);
    }

    /**
     * A non-empty mainClass starts that exact component; otherwise the package's launch intent is
     * used. That intent can be null, and the resulting exception ends in the catch and a failure
     * toast.
     */
    public static void loadApp(Context context, String pkgName, String mainClass, Bundle extras) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent sender;
            if (!TextUtils.isEmpty(mainClass)) {
                sender = new Intent(Intent.ACTION_MAIN);
                ComponentName cn = new ComponentName(pkgName, mainClass);
                sender.setComponent(cn);
            } else {
                sender = pm.getLaunchIntentForPackage(pkgName);
            }

            sender.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (extras != null) {
                sender.putExtras(extras);
            }
            context.startActivity(sender);
        } catch (Exception e) {
            Toast.makeText(context, "启动失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Always treats the path as an APK to install. From API 24 on it uses a FileProvider content
     * URI with authority package name plus ".fileProvider" and grants read permission. Earlier
     * versions use a plain file URI with the APK MIME type.
     */
    public static void openFile(Context context, String path) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(path));
                Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                install.setData(contentUri);
                install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(install);
            } else {
                Uri data = Uri.fromFile(new File(path));
                String type = "application/vnd.android.package-archive";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(data, type);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "打开失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests only when the app's target SDK is above 22 and the device is above API 21; if the
     * app info cannot be read, the target stays 0 and nothing happens. At the first ungranted
     * permission the whole array is requested in one call and the method returns, so permissions
     * already granted are asked again in that call.
     */
    public static void requestPermission(Activity activity, String[] permissions, int code) {
        int targetSdkVersion = 0;
        try {
            final ApplicationInfo info = activity.getPackageManager()
                    .getApplicationInfo(SPApplication.getPkgName(activity), 0);
            if (info != null) {
                targetSdkVersion = info.targetSdkVersion;
            }
        } catch (Exception err) {
        }

        if (targetSdkVersion > 22 && Build.VERSION.SDK_INT > 21) {
            try {
                for (String p : permissions) {
                    try {
                        if (ContextCompat.checkSelfPermission(activity, p)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(
                                    activity,
                                    permissions,
                                    code);
                            return;
                        }
                    } catch (Throwable t) {
                    }
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * getDeclaredMethod finds only methods declared on the object's own class, not inherited ones,
     * and setAccessible is never called. Any lookup or invocation failure, including an exception
     * thrown by the target, returns false.
     */
    public static boolean startActivity(Object serviceObj, Intent intent) {
        try {
            Method method = serviceObj.getClass().getDeclaredMethod("startActivity",
                    Intent.class);
            if (method != null) {
                method.invoke(serviceObj, intent);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Finds startActivityForResult(Intent, int) by the same reflective lookup, with the same
     * false-on-failure behaviour.
     */
    public static boolean startActivityForResult(Object serviceObj, Intent intent, int code) {
        try {
            Method method = serviceObj.getClass().getDeclaredMethod("startActivityForResult",
                    Intent.class, int.class);
            if (method != null) {
                method.invoke(serviceObj, intent, code);
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Variant that also passes an options Bundle, looked up by its three-parameter signature.
     */
    public static boolean startActivityForResult(Object serviceObj, Intent intent, int code, Bundle options) {
        try {
            Method method = serviceObj.getClass().getDeclaredMethod("startActivityForResult",
                    Intent.class, int.class, Bundle.class);
            if (method != null) {
                method.invoke(serviceObj, intent, code, options);
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }
}
