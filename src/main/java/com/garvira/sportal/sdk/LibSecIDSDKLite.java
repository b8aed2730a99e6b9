/*
 * Lets a host app drive a separately installed ID app in two ways. The launch methods (login,
 * logout, generateToken, authorizeApp, getLaunchAuthCode) pack a request Bundle and start the ID
 * app's home activity for a result with a fixed request code. They return 0 when the activity was
 * started and an ERR_SECID_* code otherwise; the answer arrives later in the caller's
 * onActivityResult. The silent path instead calls the ID app's content provider off the main
 * thread and reports through OnLibSecIDSDKCallback. Both paths choose the target package through
 * SecidPkgName, and every launch entry point stores the application context in mContext before it
 * builds its request.
 */
package com.garvira.sportal.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.garvira.PLog;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.secid.SPSecIDClient;

import java.util.Locale;

public class LibSecIDSDKLite
{
    /* API interface */public static final int REQUEST_CODE_LOGIN  = 0x8CB5;
    /**
     * Command string put in KEY_REQUEST_CMD for the login launch; the public request code declared
     * with it is the one the caller matches in onActivityResult.
     */
    private static final String REQUEST_CMD_LOGIN  = "login";
    
    /* API interface */public static final int REQUEST_CODE_LOGOUT = 0x8CB6;
    private static final String REQUEST_CMD_LOGOUT = "logout";
    
    /**
     * Response keys read by silentInvoke; a missing errcode counts as 0 and a missing errmsg as an
     * empty string.
     */
    public static final String  KEY_SECID_ERRCODE  = "secid_errcode";
    
    public static final String  KEY_SECID_ERRMSG   = "secid_errmsg";
    
    /**
     * Request keys, filled through putBundleStr and putBundleInt, so a null string or a
     * non-positive port is sent as an empty string.
     */
    public static final String  KEY_SECID_HOST     = "secid_svr_host";
    
    public static final String  KEY_SECID_PORT     = "secid_svr_port";
    
    public static final String  KEY_SECID_USERNAME = "secid_username";
    
    public static final String  KEY_SECID_PASSWORD = "secid_password";
    
    public static final String  KEY_SECID_VERIFY_CODE        = "secid_verify_code";
                                                                                                       
    public static final String  REQUEST_CMD_GEN_TOKEN        = "generate_token";
    
    public static final int     REQUEST_CODE_GEN_TOKEN       = 0x8CB8;
    
    public static final String  KEY_SECID_AUTHCODE_TTL       = "secid_authcode_ttl";
    
    public static final String  KEY_SECID_AUTHCODE           = "secid_authcode";
    
    public static final String  KEY_TOTP_TOKEN               = "totp_token";
    
    public static final String  KEY_TOTP_EXPIRES             = "totp_expires";
    
    public static final String  REQUEST_CMD_GET_AUTHCODE     = "get_authcode";
    
    /**
     * Added after the request extras by launchSecID and by the silent paths; launchSecID puts the
     * time as a long, while the silent paths put it as a string.
     */
    public static final String  KEY_REQUEST_TIME             = "secid_request_time";                   // request当前时间
    
    public static final String  KEY_REQUEST_CMD              = "secid_requset_cmd";
    
    public static final int     REQUEST_CODE_GET_AUTHCODE    = 0x8CB9;
    
    public static final String  KEY_REQUEST_PKGNAME          = "secid_requset_pkgname";
    
    public static final String  REQUEST_CMD_AUTH_APP         = "authorize_app";
    
    public static final int     REQUEST_CODE_AUTH_APP        = 0x8CB7;
    
    public static final String  KEY_SECID_APP_QRCODE         = "secid_app_qrcode";
    
    public static final String  KEY_SECID_APP_UNAME          = "secid_app_uname";
    
    public static final String  KEY_SECID_APP_PASSW          = "secid_app_passw";
    
    public static final String  KEY_SECID_APP_PKGNAME        = "secid_app_pkgname";
    
    public static final String  KEY_SECID_APP_SIGHASH        = "secid_app_sighash";
    
    /**
     * Same string as KEY_TOTP_EXPIRES, and KEY_SECID_TOTP_TOKEN equals KEY_TOTP_TOKEN, so either
     * constant reads the same extra.
     */
    public static final String  KEY_SECID_TOTP_EXPIRES       = "totp_expires";
    
    public static final String  KEY_SECID_TOTP_TOKEN         = "totp_token";
    
    /**
     * Set to "1" or "0" from needsNotify by the token and auth-code requests.
     */
    public static final String  KEY_SECID_POPUP              = "secid_popup";
    
    /**
     * Activity class started inside whichever ID package SecidPkgName picks; only the package part
     * of the component varies.
     */
    private static final String SECID_MAIN_ACTIVITY          = "com.garvira.secid.activity.HomeActivity";
                                                             
    public static final String  SECID_PACKAGE_NAME_OLD       = "com.garvira.secid";
    
    public static final String  SECID_PACKAGE_NAME_NEW       = "com.esg360.id";
    
    /**
     * OEM package override; while it is empty, lookups use the two built-in package names. Changed
     * through setOemPackageName.
     */
    public static String        secid_oem_package_name       = "";
    
    // 错误码(Error Code)
    public static final int     ERR_SECID_LAUNCH_FAILED      = 0xF000201;                              // 无法启动xx端ID,可能未安装或无法启动
                                                                                                       
    public static final int     ERR_SECID_NOT_INSTALLED      = 0xF000202;                              // 请安装并运行360ID
                                                                                                       
    public static final int     ERR_SECID_UNKOWN             = 0xF000203;                              // 启动xx端ID发生未知错误
                                                                                                       
    /**
     * Application context saved by each launch entry point; getLaunchAuthCodeImpl reads the target
     * app's signature through it, so it has to be set before that call.
     */
    private static Context      mContext                     = null;
                                                             
    /**
     * Result callback for the silent path; silentInvoke posts it through
     * SPIntentUtil.runOnMainThread, and data is null when no provider response was obtained.
     */
    public static interface OnLibSecIDSDKCallback
    {
        void onLibSecIDSDKResponse(int errcode, String errmsg, Bundle data);
    }
    
    /**
     * Checks the OEM name, or the new package name when no OEM name is set; unlike SecidPkgName it
     * does not check the old package name.
     */
    private static boolean secIDInstalled(Context context)
    {
        return secIDInstalled(context, TextUtils.isEmpty(secid_oem_package_name) ? SECID_PACKAGE_NAME_NEW : secid_oem_package_name);
    }
    
    /**
     * Installed means the package manager returns info for the name; a NameNotFoundException
     * yields false.
     */
    private static boolean secIDInstalled(Context context, String pkgname)
    {
        try
        {
            context.getPackageManager().getPackageInfo(pkgname, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return false;
    }
    
    private static boolean secIDRunning(Context context)
    {
        Uri uriAuthCode = Uri.parse("content://" + getSecidProviderName(context));
        try
        {
            context.getContentResolver().call(uriAuthCode, "probe", null, null);
        }
        catch (IllegalArgumentException e)
        {
            if (e.getMessage().startsWith("Unknown URI content://"))
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Accepts an Activity, a framework Fragment or an androidx Fragment, and starts the result
     * activity from that same object, so onActivityResult fires on the caller that asked. Any
     * other type returns ERR_SECID_LAUNCH_FAILED before anything is started.
     */
    @SuppressWarnings("unused")
    private static int launchSecID(Object context, String cmd, Bundle request, int rspCode)
    {
        Activity activity = null;
        
        boolean IS_ANDROIDX = false;
        
        // The androidx check sits in a try, so an exception leaves IS_ANDROIDX false and the
        // androidx branches are skipped.
        try
        {
            IS_ANDROIDX = context instanceof Fragment;
        }
        catch (Exception e)
        {
        }
        
        if (context instanceof Activity)
        {
            activity = (Activity) context;
        }
        else if (context instanceof android.app.Fragment)
        {
            activity = ((android.app.Fragment) context).getActivity();
        }
        else if (IS_ANDROIDX && context instanceof Fragment)
        {
            activity = ((Fragment) context).getActivity();
        }
        else
        {
            return ERR_SECID_LAUNCH_FAILED;
        }
        
        try
        {
            String secidPkgName = SecidPkgName(activity);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName(secidPkgName, SECID_MAIN_ACTIVITY));
            // An explicit component that no installed package resolves fails early with
            // ERR_SECID_LAUNCH_FAILED instead of reaching startActivityForResult.
            if (activity.getPackageManager().resolveActivity(intent, 0) == null)
            {
                return ERR_SECID_LAUNCH_FAILED;
            }
            if (request != null)
            {
                // Request extras go in first; the command, time and package extras added next
                // overwrite any same-named keys from the request.
                intent.putExtras(request);
            }
            intent.putExtra(KEY_REQUEST_CMD, cmd);
            intent.putExtra(KEY_REQUEST_TIME, System.currentTimeMillis());
            // The caller's package is sent under both "package_name" and KEY_REQUEST_PKGNAME.
            intent.putExtra("package_name", activity.getPackageName());
            intent.putExtra(KEY_REQUEST_PKGNAME, activity.getPackageName());
            if (context instanceof android.app.Fragment)
            {
                ((android.app.Fragment) context).startActivityForResult(intent, rspCode);
            }
            else if (IS_ANDROIDX && context instanceof Fragment)
            {
                ((Fragment) context).startActivityForResult(intent, rspCode);
            }
            else
            {
                activity.startActivityForResult(intent, rspCode);
            }
            return 0;
        }
        catch (Exception e)
        {
            // On an exception, the code is LAUNCH_FAILED if the one-argument install check finds
            // the package, and NOT_INSTALLED otherwise.
            if (LibSecIDSDKLite.secIDInstalled(activity))
            {
                return ERR_SECID_LAUNCH_FAILED;
            }
            return ERR_SECID_NOT_INSTALLED;
        }
    }
    
    public static void setOemPackageName(String oemPkgName)
    {
        // Normalised through SPStringUtil.opt; an empty result restores the built-in package order
        // in SecidPkgName.
        secid_oem_package_name = SPStringUtil.opt(oemPkgName);
    }
    
    private static void putBundleStr(Bundle request, String key, String value)
    {
        // Null values are stored as an empty string, so the receiver finds the key either way.
        request.putString(key, value == null ? "" : value);
    }
    
    private static void putBundleInt(Bundle request, String key, int value, String defaultValue)
    {
        // Ints travel as strings: port 8443 becomes "8443", while 0 or -1 becomes defaultValue,
        // which every caller here passes as "".
        request.putString(key, value > 0 ? String.valueOf(value) : defaultValue);
    }
    
    private static String formatUserID(String vpnHost, int vpnPort, String username)
    {
        // Null parts become empty and a non-positive port becomes 443; for example (null, 0, "u")
        // gives "u@:443".
        return String.format(Locale.ENGLISH, "%s@%s:%d", username == null ? "" : username, vpnHost == null ? "" : vpnHost, vpnPort <= 0 ? 443 : vpnPort);
    }
    
    /**
     * The password and an empty verify code travel in the intent extras; the result comes back
     * under REQUEST_CODE_LOGIN.
     */
    public static int login(Activity activity, String vpnHost, int vpnPort, String username, String password)
    {
        mContext = activity.getApplicationContext();
        Bundle request = new Bundle();
        putBundleStr(request, KEY_SECID_HOST, vpnHost);
        putBundleInt(request, KEY_SECID_PORT, vpnPort, "");
        putBundleStr(request, KEY_SECID_USERNAME, username);
        putBundleStr(request, KEY_SECID_PASSWORD, password);
        putBundleStr(request, KEY_SECID_VERIFY_CODE, "");
        return launchSecID(activity, REQUEST_CMD_LOGIN, request, REQUEST_CODE_LOGIN);
    }
    
    public static int logout(Activity activity, String vpnHost, int vpnPort, String username)
    {
        mContext = activity.getApplicationContext();
        // No request bundle is passed, so the intent carries only the extras that launchSecID adds
        // itself.
        return launchSecID(activity, REQUEST_CMD_LOGOUT, null, REQUEST_CODE_LOGOUT);
    }
    
    /**
     * Shared by the three generateToken overloads; the context stays an Object so launchSecID can
     * choose which component starts the activity.
     */
    private static int generateTokenImpl(Object context, String vpnHost, int vpnPort, String username, boolean needsNotify)
    {
        Bundle request = new Bundle();
        putBundleStr(request, KEY_SECID_HOST, vpnHost);
        putBundleInt(request, KEY_SECID_PORT, vpnPort, "");
        putBundleStr(request, KEY_SECID_USERNAME, username);
        putBundleStr(request, KEY_SECID_POPUP, needsNotify ? "1" : "0");
        return launchSecID(context, REQUEST_CMD_GEN_TOKEN, request, REQUEST_CODE_GEN_TOKEN);
    }
    
    public static int generateToken(Activity activity, String vpnHost, int vpnPort, String username, boolean needsNotify)
    {
        mContext = activity.getApplicationContext();
        return generateTokenImpl(activity, vpnHost, vpnPort, username, needsNotify);
    }
    
    public static int generateToken(android.app.Fragment fragment, String vpnHost, int vpnPort, String username, boolean needsNotify)
    {
        // fragment.getActivity() has to be non-null here, so the fragment must be attached when
        // this is called; the same holds for the other Fragment overloads.
        mContext = fragment.getActivity().getApplicationContext();
        return generateTokenImpl(fragment, vpnHost, vpnPort, username, needsNotify);
    }
    
    public static int generateToken(Fragment fragment, String vpnHost, int vpnPort, String username, boolean needsNotify)
    {
        mContext = fragment.getActivity().getApplicationContext();
        return generateTokenImpl(fragment, vpnHost, vpnPort, username, needsNotify);
    }
    
    /**
     * Sends the QR code and the app credentials together with the user identity; the result
     * arrives under REQUEST_CODE_AUTH_APP.
     */
    private static int authorizeAppImpl(Object context, String vpnHost, int vpnPort, String username, String qrcode, String appUser, String appPwd)
    {
        Bundle request = new Bundle();
        putBundleStr(request, KEY_SECID_HOST, vpnHost);
        putBundleInt(request, KEY_SECID_PORT, vpnPort, "");
        putBundleStr(request, KEY_SECID_USERNAME, username);
        putBundleStr(request, KEY_SECID_APP_QRCODE, qrcode);
        putBundleStr(request, KEY_SECID_APP_UNAME, appUser);
        putBundleStr(request, KEY_SECID_APP_PASSW, appPwd);
        return launchSecID(context, REQUEST_CMD_AUTH_APP, request, REQUEST_CODE_AUTH_APP);
    }
    
    public static int authorizeApp(android.app.Fragment fragment, String vpnHost, int vpnPort, String username, String qrcode, String appUser, String appPwd)
    {
        mContext = fragment.getActivity().getApplicationContext();
        return authorizeAppImpl(fragment, vpnHost, vpnPort, username, qrcode, appUser, appPwd);
    }
    
    public static int authorizeApp(Fragment fragment, String vpnHost, int vpnPort, String username, String qrcode, String appUser, String appPwd)
    {
        mContext = fragment.getActivity().getApplicationContext();
        return authorizeAppImpl(fragment, vpnHost, vpnPort, username, qrcode, appUser, appPwd);
    }
    
    public static int authorizeApp(Activity activity, String vpnHost, int vpnPort, String username, String qrcode, String appUser, String appPwd)
    {
        mContext = activity.getApplicationContext();
        return authorizeAppImpl(activity, vpnHost, vpnPort, username, qrcode, appUser, appPwd);
    }
    
    private static int getLaunchAuthCodeImpl(Object context, String vpnHost, int vpnPort, String username, String pkgname, boolean needsNotify)
    {
        Bundle request = new Bundle();
        putBundleStr(request, KEY_SECID_HOST, vpnHost);
        putBundleInt(request, KEY_SECID_PORT, vpnPort, "");
        putBundleStr(request, KEY_SECID_USERNAME, username);
        putBundleStr(request, KEY_SECID_APP_PKGNAME, pkgname);
        // Hashes the target package's signature with MD5, read through mContext, which the public
        // wrappers set just before calling this.
        putBundleStr(request, KEY_SECID_APP_SIGHASH, SPStringUtil.md5(SPSystemUtil.getSignature(mContext, pkgname)));
        putBundleStr(request, KEY_SECID_POPUP, needsNotify ? "1" : "0");
        
        return launchSecID(context, REQUEST_CMD_GET_AUTHCODE, request, REQUEST_CODE_GET_AUTHCODE);
    }
    
    public static int getLaunchAuthCode(android.app.Fragment fragment, String vpnHost, int vpnPort, String username, String pkgname, boolean needsNotify)
    {
        mContext = fragment.getActivity().getApplicationContext();
        return getLaunchAuthCodeImpl(fragment, vpnHost, vpnPort, username, pkgname, needsNotify);
    }
    
    public static int getLaunchAuthCode(Fragment fragment, String vpnHost, int vpnPort, String username, String pkgname, boolean needsNotify)
    {
        mContext = fragment.getActivity().getApplicationContext();
        return getLaunchAuthCodeImpl(fragment, vpnHost, vpnPort, username, pkgname, needsNotify);
    }
    
    public static int getLaunchAuthCode(Activity activity, String vpnHost, int vpnPort, String username, String pkgname, boolean needsNotify)
    {
        mContext = activity.getApplicationContext();
        return getLaunchAuthCodeImpl(activity, vpnHost, vpnPort, username, pkgname, needsNotify);
    }
    
    /**
     * Silent request sent through SPSecIDClient instead of a direct provider call. If the provider
     * probe fails, it starts the ID app's main activity and blocks the current thread for 2000 ms
     * before sending.
     */
    private static void silentInvokeMsg(Context context, String cmd, String host, int port, String username, Bundle request, OnLibSecIDSDKCallback callback)
    {
        if (!secIDInstalled(context))
        {
            if (callback != null)
            {
                callback.onLibSecIDSDKResponse(ERR_SECID_NOT_INSTALLED, "请安装并运行 360ID", null);
            }
            return;
        }
        final String pkgname = SecidPkgName(context);
        if (!secIDRunning(context))
        {
            SPIntentUtil.loadApp(context, pkgname, SECID_MAIN_ACTIVITY, null);
            SPSystemUtil.sleepEx(2000L);
        }
        Bundle extra = new Bundle();
        // Uses literal keys equal to the KEY_* constants; here a negative port becomes empty, but
        // 0 is sent as "0", unlike putBundleInt.
        extra.putString("secid_svr_host", SPStringUtil.opt(host));
        extra.putString("secid_svr_port", port < 0 ? "" : String.valueOf(port));
        extra.putString("secid_username", SPStringUtil.opt(username));
        extra.putString("secid_requset_cmd", SPStringUtil.opt(cmd));
        extra.putString("secid_request_time", "" + System.currentTimeMillis());
        extra.putString("secid_requset_pkgname", context.getPackageName());
        // Request entries are merged last, so they override these base keys, the reverse of the
        // order in silentInvoke.
        if (request != null)
        {
            extra.putAll(request);
        }
        // On the main thread the client call moves to a new thread; the final copies let the
        // anonymous class capture the values.
        if (SPSystemUtil.isRunInMainThread())
        {
            final Bundle reqdata = extra;
            final Context context0 = context;
            final OnLibSecIDSDKCallback cb = callback;
            new Thread()
            {
                public void run()
                {
                    SPSecIDClient.request(context0, reqdata.getString("secid_requset_cmd"), reqdata, cb);
                }
            }.start();
        }
        else
        {
            SPSecIDClient.request(context, extra.getString("secid_requset_cmd"), extra, callback);
        }
    }
    
    /**
     * Carries the outcome from the worker thread into the main-thread runnable as the SPRunnable
     * user object.
     */
    private static class SilentResult
    {
        int    errcode = 0;
        
        String errmsg  = "";
        
        Bundle rspdata = null;
    }
    
    private static void silentInvoke(final Context context, final String cmd, final String svr_host, final int svr_port, final String username, final Bundle data,
            final OnLibSecIDSDKCallback callback)
    {
        // Called on the main thread, it re-enters itself on a new thread, so the probe and the
        // provider call run off the main thread.
        if (SPSystemUtil.isRunInMainThread())
        {
            new Thread()
            {
                public void run()
                {
                    LibSecIDSDKLite.silentInvoke(context, cmd, svr_host, svr_port, username, data, callback);
                }
            }.start();
            return;
        }
        
        final SilentResult result = new SilentResult();
        if (secIDInstalled(context))
        {
            // A provider that fails the probe is reported as LAUNCH_FAILED; unlike
            // silentInvokeMsg, this path does not start the app.
            if (!secIDRunning(context))
            {
                result.errcode = ERR_SECID_LAUNCH_FAILED;
                result.errmsg = "请先手动运行 360ID";
            }
            else
            {
                try
                {
                    Bundle extra = new Bundle();
                    // Caller data is copied first, so the host, port, user, command, time and
                    // package keys below replace any same-named entries.
                    if (data != null)
                    {
                        extra.putAll(data);
                    }
                    extra.putString(KEY_SECID_HOST, SPStringUtil.opt(svr_host));
                    extra.putString(KEY_SECID_PORT, svr_port < 0 ? "" : String.valueOf(svr_port));
                    extra.putString(KEY_SECID_USERNAME, username);
                    extra.putString(KEY_REQUEST_CMD, cmd);
                    extra.putString(KEY_REQUEST_TIME, "" + System.currentTimeMillis());
                    extra.putString(KEY_REQUEST_PKGNAME, context.getPackageName());
                    // The command name is used as the provider method, and the Bundle returned by
                    // this synchronous call is the response.
                    result.rspdata = context.getContentResolver().call(Uri.parse("content://" + LibSecIDSDKLite.getSecidProviderName(context)), cmd, null, extra);
                    if (result.rspdata == null)
                    {
                        // A null response is turned into an exception, so it lands in the
                        // ERR_SECID_UNKOWN branch with this message wrapped in errmsg.
                        throw new Exception("不支持的请求");
                    }
                    // Error fields come from the response itself; absent keys give errcode 0 and
                    // an empty errmsg.
                    result.errcode = result.rspdata.getInt(KEY_SECID_ERRCODE, 0);
                    result.errmsg = result.rspdata.getString(KEY_SECID_ERRMSG, "");
                }
                catch (Exception e)
                {
                    PLog.v(e);
                    // The same message test as secIDRunning maps to LAUNCH_FAILED; any other
                    // exception becomes ERR_SECID_UNKOWN carrying its localised message.
                    if (e instanceof IllegalArgumentException && e.getMessage().startsWith("Unknown URI content://"))
                    {
                        result.errcode = ERR_SECID_LAUNCH_FAILED;
                        result.errmsg = "请先运行 360ID";
                    }
                    else
                    {
                        result.errcode = ERR_SECID_UNKOWN;
                        result.errmsg = "未知错误[" + e.getLocalizedMessage() + "]";
                    }
                }
            }
        }
        else
        {
            result.errcode = ERR_SECID_NOT_INSTALLED;
            result.errmsg = "请安装并运行 360ID";
        }
        if (callback != null)
        {
            // Posted with a 10 ms delay; rspdata is null unless the provider returned a bundle.
            SPIntentUtil.runOnMainThread(new SPRunnable<LibSecIDSDKLite.SilentResult>(result)
            {
                @Override
                public void run()
                {
                    callback.onLibSecIDSDKResponse(((SilentResult) mUserObject).errcode, ((SilentResult) mUserObject).errmsg, ((SilentResult) mUserObject).rspdata);
                }
            }, (long) (10));
        }
    }
    
    /**
     * Silent counterpart of getLaunchAuthCode: it starts no activity, does not set mContext, and
     * delivers its answer through callback. Host, port and user are added inside silentInvoke,
     * after the package and signature-hash entries.
     */
    public static void silentGetLaunchAuthCode(Context context, String vpnHost, int vpnPort, String username, String pkgname, OnLibSecIDSDKCallback callback)
    {
        Bundle request = new Bundle();
        putBundleStr(request, KEY_SECID_APP_PKGNAME, pkgname);
        // Reads the signature through the context argument.
        putBundleStr(request, KEY_SECID_APP_SIGHASH, SPStringUtil.md5(SPSystemUtil.getSignature(context, pkgname)));
        silentInvoke(context, REQUEST_CMD_GET_AUTHCODE, vpnHost, vpnPort, username, request, callback);
    }
    
    /**
     * Resolution order is an OEM package that is set and installed, then the new name, then the
     * old name; if none is installed, the new name is returned anyway. For example, an OEM name
     * that is set but not installed, with only the old app present, gives the old name.
     */
    private static String SecidPkgName(Context context)
    {
        if (!TextUtils.isEmpty(secid_oem_package_name) && secIDInstalled(context, secid_oem_package_name))
        {
            return secid_oem_package_name;
        }
        if (secIDInstalled(context, SECID_PACKAGE_NAME_NEW))
        {
            return SECID_PACKAGE_NAME_NEW;
        }
        if (secIDInstalled(context, SECID_PACKAGE_NAME_OLD))
        {
            return SECID_PACKAGE_NAME_OLD;
        }
        return SECID_PACKAGE_NAME_NEW;
    }
    
    /**
     * The provider authority is the chosen package plus ".provider", so the silent calls follow
     * the same package choice as the launches.
     */
    public static String getSecidProviderName(Context context)
    {
        return SecidPkgName(context) + ".provider";
    }
}
