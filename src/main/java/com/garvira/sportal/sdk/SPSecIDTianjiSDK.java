/*
 * Wraps the SPSecID client in a static, JSON-returning facade with login, logout, per-request
 * operations and password reset. Login persistence lives in a private SharedPreferences file whose
 * contents loadData copies into the shared mUID, which every server call then uses. The public
 * login goes through initialize, which loads stored data, and then runs the private login, which
 * calls the server and saves the user on full success. request needs a non-null mUID and
 * dispatches on the request id to OTP generation, auth-code retrieval or device unbinding. Server
 * error codes are mapped to messages through a lazily built table in getError.
 */
package com.garvira.sportal.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.secid.SPSecID;
import com.garvira.sportal.secid.SPSecIDExtAppInfo;
import com.garvira.sportal.secid.SPSecIDUID;
import com.garvira.sportal.secid.SPSecIDUserInfo;
import com.garvira.sportal.secid.SPTOtpTokenInfo;

import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPSecIDTianjiSDK {

    private static final String TAG = "SPSecIDTianjiSDK";
    //错误码
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ERROR = -1;

    //needCode提示
    public static final int RESULT_NEED_LOGIN = 1;
    public static final int RESULT_NEED_SMS = 2;
    public static final int RESULT_NEED_EMAIL = 3;

    //输入参数
    public static final String PROPERTIES_USERNAME = "username";
    public static final String PROPERTIES_USERPASS = "password";
    public static final String PROPERTIES_SMS_CODE = "check_code_sms";
    public static final String PROPERTIES_EMAIL_CODE = "check_code_mail";

    //输出参数
    public static final String RESPONSE_OTP = "totp";
    public static final String RESPONSE_OTP_TIME_LEFT = "left_seconds";

    // 持久化配置数据KEY
    private static final String DATA_SVR_HOST = "svr_host";
    private static final String DATA_SVR_PORT = "svr_port";
    private static final String DATA_USERNAME = "username";
    private static final String DATA_OTP_OFFLINE = "otp_offline";
    private static final String DATA_OFFSET_TIME = "offset_time";

    /**
     * Filled on the first getError call by init, then only read.
     */
    private static SparseArray<String> ErrCode = new SparseArray<String>();

    private static String sharedperferences_name = "";
    /**
     * Opened once by loadData or clearData and reused afterwards, which is why later loadData
     * calls can run without a context.
     */
    private static SharedPreferences sp = null;
    private static SharedPreferences.Editor edit = null;

    /**
     * Holds a token from a partly finished login (non-zero req_code) so it is sent with the next
     * attempt; emptied again once req_code comes back 0.
     */
    private static String access_token = "";
    /**
     * Last req_code the server returned; initialize resets it to 0, and login adds it to the
     * request and requires a verification code when it is 3 or 4.
     */
    private static int req_code = 0;
    /**
     * App list from the last successful login or token refresh, searched by searchAppid.
     */
    private static List<SPSecIDExtAppInfo> app_portal_list = null;

    /**
     * First bound device id found by getDeviceID, sent by unbind.
     */
    private static String devid = "";
    /**
     * Set by loadData, even when no stored user is found, and set to null only by clearData;
     * request treats null as logged out.
     */
    private static SPSecIDUID mUID = null;

    public static JSONObject login(Context context, Properties properties) {
        JSONObject result = new JSONObject();
        Log.i(TAG, "sdk login.");

        // Host and port are required; a missing port defaults to "0", which fails the check below.
        String SP_SVR_HOST = properties.getProperty("server_host", "");
        int SP_SVR_PORT = Integer.valueOf(properties.getProperty("server_port", "0"));
        String auth_cert_base64 = properties.getProperty("auth_cert_base64", "");
        // When a certificate string is given, its first 19 characters replace any username passed
        // in.
        if (!TextUtils.isEmpty(auth_cert_base64)) {
            properties.setProperty("username", auth_cert_base64.substring(0, 19));
        }
        String SP_USERNAME = properties.getProperty("username", "");
        if (TextUtils.isEmpty(SP_SVR_HOST) || SP_SVR_PORT < 1 || TextUtils.isEmpty(SP_USERNAME)) {
            //检查参数内容
            try {
                result.put("errcode", SPSecIDTianjiSDK.RESULT_ERROR);
                result.put("errmsg", "传入SDK的参数有误，请检查!");
            }catch (JSONException e){
            }
            Log.e(TAG, "sdk login input params error");
            return result;
        }

        // With silence set to true, initialize never calls the server: a non-null context always
        // comes back as RESULT_NEED_LOGIN, whether or not a stored user exists, so a full login
        // follows; a null context returns RESULT_ERROR and login is skipped.
        SPSecIDTianjiSDK.Result _result = initialize(context, true);
        if (_result.errorCode == SPSecIDTianjiSDK.RESULT_NEED_LOGIN) {
            _result = login(context, SP_SVR_HOST, SP_SVR_PORT, properties);
        }

        try {
            result.put("errcode", _result.errorCode);
            result.put("errmsg", _result.errorMessage);
        }catch (JSONException e){
        }
        Log.i(TAG, "sdk login end: errcode " + _result.errorCode +", errmsg " + _result.errorMessage);
        return result;
    }

    public static JSONObject logout(Context context) {
        JSONObject result = new JSONObject();
        Log.i(TAG, "sdk logout.");

        // With no user in memory, the stored data is read first; if nothing is stored, success is
        // reported without contacting the server.
        if (mUID == null) {
            if (!loadData(context)) {
                try {
                    result.put("errcode", RESULT_SUCCESS);
                    result.put("errmsg","登出成功!");
                }catch (JSONException e){
                }
                return result;
            }
        }

        String username = mUID.username;
        String svr_host = mUID.svr_host;
        int svr_port = mUID.svr_port;
        Log.i(TAG, "do logout " + username + "@" + svr_host + ":" + svr_port);
        SPSecID.logout(context, mUID);
        try {
            result.put("errcode", RESULT_SUCCESS);
            result.put("errmsg","登出成功!");
        }catch (JSONException e){
        }
        // Runs after the server logout, so mUID is still filled while SPSecID.logout uses it.
        clearData(context);
        return result;
    }

    public static JSONObject request(Context context, String reqid, Properties params) {
        JSONObject result = new JSONObject();
        Log.d(TAG, "sdk request "+reqid+" params is "+params.toString());
        if (mUID == null) {
            try {
                result.put("errcode", SPSecIDTianjiSDK.RESULT_ERROR);
                result.put("errmsg","用户未登录");
            }catch (JSONException e){
            }
            Log.e(TAG, "user is already logout, errcode " + result.optInt("errcode") +", errmsg " + result.optString("errmsg"));
            return result;
        }

        // get_otp returns the token and its remaining seconds; left_seconds is read back from the
        // Properties object via toString and parsed to an int.
        if (reqid.equals("get_otp")) {
            SPSecIDTianjiSDK.Result _result = generateToken(context);

            try {
                result.put("errcode", _result.errorCode);
                result.put("errmsg", _result.errorMessage);
                result.put("otp",_result.data.getProperty(RESPONSE_OTP, ""));
                result.put("left_seconds", Integer.parseInt(_result.data.get(RESPONSE_OTP_TIME_LEFT).toString()));
            }catch (JSONException e){
            }
        } else if (reqid.equals("get_authcode")) {
            String authCode = "";
            // The caller's package_name selects the appid through searchAppid; an unknown package
            // results in an empty appid being sent.
            SPMsgRsp ret = getAuthCode(context, params.getProperty("package_name",""), params);
            if(ret != null){
                if(ret.errcode == 0){
                    authCode = (String)ret.data();
                    Log.d(TAG, "authCode received");
                }
                try {
                    result.put("errcode", ret.errcode);
                    // A server message takes precedence; otherwise the code is turned into text by
                    // getError.
                    if (!TextUtils.isEmpty(ret.errmsg)) {
                        result.put("errmsg", ret.errmsg);
                    } else {
                        result.put("errmsg",getError(ret.errcode));
                    }
                    result.put("authcode", authCode);
                }catch (JSONException e){
                }
            }else{
                try {
                    result.put("errcode", SPSecIDTianjiSDK.RESULT_ERROR);
                    result.put("errmsg","获取authcode失败,消息返回空");
                    result.put("authcode", "");
                }catch (JSONException e){
                }
            }
        } else if (reqid.equals("unbind")) {
            // Sends the device id taken from the bind list at the last successful login or
            // refresh.
            SPMsgRspEmpty ret = unbind(context);
            try {
                if(ret != null){
                    if (!TextUtils.isEmpty(ret.errmsg)) {
                        result.put("errmsg", ret.errmsg);
                    } else {
                        result.put("errmsg", getError(ret.errcode));
                    }
                    result.put("errcode", ret.errcode);
                }else {
                    result.put("errcode", SPSecIDTianjiSDK.RESULT_ERROR);
                    result.put("errmsg", "解绑设备失败,解绑消息返回空");
                    result.put("authcode", "");
                }
            }catch (JSONException e){
            }
        } else {
            try {
                result.put("errcode", SPSecIDTianjiSDK.RESULT_ERROR);
                result.put("errmsg", "reqid[" + reqid + "] is invailed.");
            }catch (JSONException e){
            }
        }
        Log.d(TAG, "request "+reqid+" end: errcode " + result.optInt("errcode") +", errmsg " + result.optString("errmsg"));
        return result;
    }

    public static JSONObject resetPassword(Context context, String oldPwd, String newPwd){
        JSONObject result = new JSONObject();
        // A failed load still creates mUID, so the reset call goes ahead with whatever fields were
        // stored.
        if (mUID == null) {
            loadData(context);
        }
        // Note the argument order: the new password is passed before the old one.
        SPMsgRspEmpty rsp = SPSecID.secidResetPassword(context.getApplicationContext(), mUID, newPwd, oldPwd, "");
        try {
            result.put("errcode", rsp.errcode);
            result.put("errmsg",rsp.errmsg);
        }catch (JSONException e){
        }
        return result;
    }

    /**
     * Defaults to RESULT_ERROR with an empty message and empty data, so any path that returns
     * early without setting errorCode reports failure.
     */
    public static class Result
    {
        public int errorCode = -1;
        public String errorMessage = "";
        public Properties data = new Properties();
    }

    private static SPSecIDTianjiSDK.Result initialize(Context context, boolean silence){
        Log.i(TAG, "initialize...");

        // Starting from 0 means the private login does not ask for an SMS or email code left over
        // from an earlier attempt.
        req_code = 0;

        SPSecIDTianjiSDK.Result result = new SPSecIDTianjiSDK.Result();

        if(context == null){
            Log.e(TAG, "initialize error: context is null");
            result.errorMessage = "context is null";
            return result;
        }

        // loadData fails when the stored host or username is empty, e.g. after clearData.
        if (!loadData(context)) {
            Log.d(TAG, "initialize need user login");
            result.errorCode = SPSecIDTianjiSDK.RESULT_NEED_LOGIN;
            result.errorMessage = "用户未登录";
            return result;
        }

        if (silence) {
            result.errorCode = RESULT_NEED_LOGIN;
            result.errorMessage = "";
            return result;
        }

        int errcode = 0;
        // From here on, the stored user's token is refreshed on the server and the outcome is
        // classified.
        SPMsgRsp<SPSecIDUserInfo> msg = SPSecID.refreshToken(context.getApplicationContext(), mUID);
        errcode = msg.errcode;
        Log.d(TAG, "refreshToken errcode is " + errcode+", errmsg is " + getError(errcode));
        if(msg.data() == null)
            Log.e(TAG, "refreshToken userinfo is null");
        SPSecIDUserInfo userinfo = msg.data();
        // The low 24 bits all set is the value the network-failure check below also uses; with
        // offline OTP enabled, that case counts as success.
        if (mUID.otp_offline && (errcode&0x00FFFFFF) == 0x00FFFFFF) {
            result.errorCode = RESULT_SUCCESS;
            result.errorMessage = "离线功能已开启";
            app_portal_list = userinfo.apps;
            getDeviceID(userinfo.bind_dev_list);
            return result;
        }
        // Only the low 24 bits are compared; for example 0x1000404 & 0x00FFFFFF gives 0x404 = 1028
        // and 0x1000403 gives 0x403 = 1027, both mapped to a new login.
        int apierror = (errcode & 0x00FFFFFF);

        if (apierror == 0xFFFFFF) {
            result.errorCode = SPSecIDTianjiSDK.RESULT_NEED_LOGIN;
            result.errorMessage = "网络连接失败";
        } else if (apierror == 1028) { // token失效
            result.errorCode = RESULT_NEED_LOGIN;
            result.errorMessage = getError(errcode);
        } else if(apierror == 1027){  // 提示重新登录
            result.errorCode = RESULT_NEED_LOGIN;
            result.errorMessage = getError(errcode);
        } else  {
            result.errorCode = msg.errcode;
            result.errorMessage = getError(errcode);
            // App list and device id are refreshed only on a zero code; other codes are passed
            // through unchanged.
            if(errcode == 0){
                app_portal_list = userinfo.apps;
                getDeviceID(userinfo.bind_dev_list);
            }
        }
        return result;
    }

    private static SPSecIDTianjiSDK.Result login(Context context, String svr_host, int svr_port, Properties loginParam){
        SPSecIDTianjiSDK.Result result = new SPSecIDTianjiSDK.Result();

        if (context == null) {
            Log.e(TAG, "login:context is null");
            return errorNotInitialized();
        }

        // Unlike the public login, only port 0 is rejected here; negative ports pass.
        if (TextUtils.isEmpty(svr_host) || (svr_port == 0)) {
            result.errorCode = SPSecIDTianjiSDK.RESULT_ERROR;
            result.errorMessage = "传入地址或端口错误";
            return result;
        }
        String un = loginParam.getProperty("username","");
        Log.d(TAG, "do login "+un+"@"+svr_host+":"+svr_port+", request code is "+req_code);
        if (req_code > 0) {
            loginParam.setProperty("req_code", String.valueOf(req_code));
            // 服务端要求短信或邮箱验证码
            if (req_code == 3 || req_code == 4) {
                String sms_auth = loginParam.getProperty("check_code_sms", "");
                String email_auth = loginParam.getProperty("check_code_mail", "");
                Log.d(TAG, "check_code_sms is "+sms_auth+", check_code_mail is "+email_auth);
                if (TextUtils.isEmpty(req_code == 3 ? sms_auth : email_auth)) {
                    result.errorCode = SPSecIDTianjiSDK.RESULT_ERROR;
                    result.errorMessage = "验证码未传入";
                    return result;
                }
            }
        }

        loginParam.setProperty("virus", "1"); // 默认开启病毒查杀
        loginParam.setProperty("access_token", access_token);
        // Because the public login calls initialize first, loadData has already created mUID,
        // which the success branch below writes into.
        SPMsgRsp<SPSecIDUserInfo> msg = SPSecID.loginServer(context.getApplicationContext(), svr_host, svr_port, loginParam);

        int err = msg.errcode;
        SPSecIDUserInfo userinfo = msg.data();

        // Without user info, the error code is returned as is; req_code keeps its previous value.
        if(userinfo == null){
            result.errorCode = err;
            result.errorMessage = getError(err);
            Log.e(TAG, "loginServer return null, msg is "+result.errorMessage);
            return result;
        }

        // Saved before checking err so the next login attempt knows which step the server asked
        // for.
        req_code = userinfo.req_code;

        Log.i(TAG, "loginServer response errcode is "+err+", req_code is "+req_code);

        result.errorCode = err;

        if (err == 0) { // 登录成功
            // A new token is kept only when non-empty; otherwise the previous one is reused.
            if(userinfo.access_token != null && !userinfo.access_token.isEmpty())
                access_token = userinfo.access_token;
            mUID.svr_host = userinfo.host;
            mUID.svr_port = userinfo.port;
            mUID.username = userinfo.username;
            // Only req_code 0 completes the login: the pending token is dropped and the user is
            // persisted. A req_code outside 0 to 5 leaves errorCode 0 with an empty message.
            if (req_code == 0) {
                access_token = "";
                app_portal_list = userinfo.apps;
                getDeviceID(userinfo.bind_dev_list);
                saveData(userinfo);
            } else if (req_code == 2) { // 需要杀毒
                result.errorCode = SPSecIDTianjiSDK.RESULT_ERROR;
                result.errorMessage = "需要杀毒";
            } else if (userinfo.req_code == 3) { // 手机验证码
                result.errorCode = SPSecIDTianjiSDK.RESULT_NEED_SMS;
                result.errorMessage = "手机验证码登录";
            } else if (userinfo.req_code == 4) { // 邮箱验证码
                result.errorCode = SPSecIDTianjiSDK.RESULT_NEED_EMAIL;
                result.errorMessage = "邮箱验证码登录";
            } else if (userinfo.req_code == 5) {
                result.errorCode = SPSecIDTianjiSDK.RESULT_ERROR;
                result.errorMessage = "需要修改密码";
            }
        } else {
            result.errorMessage = getError(err);
        }
        return result;
    }

    /**
     * Reads mUID without a null check; request only calls this after confirming mUID is set.
     */
    private static SPSecIDTianjiSDK.Result generateToken(Context context) {
        if (context == null) {
            Log.e(TAG, "generateToken: context is null");
            return errorNotInitialized();
        }
        Log.i(TAG, "generateToken "+mUID.username+"@"+mUID.svr_host+":"+mUID.svr_port);
        SPTOtpTokenInfo otp = SPSecID.totpGenerateToken(mUID);
        SPSecIDTianjiSDK.Result result = new SPSecIDTianjiSDK.Result();
        result.errorCode = otp.errcode;
        result.errorMessage = getError(otp.errcode);
        result.data.put(RESPONSE_OTP, otp.token);
        result.data.put(RESPONSE_OTP_TIME_LEFT, otp.left);
        Log.i(TAG, "totpGenerateToken errcode is "+getError(otp.errcode)+", left is "+otp.left);
        return result;
    }

    private static SPMsgRsp<String> getAuthCode(Context context, String package_name, Properties properties){
        // The appid is resolved from the cached app list before the request is made.
        SPMsgRsp<String> ret = SPSecID.secidRequestAuthCode(context.getApplicationContext(), mUID, searchAppid(package_name), properties);
        return ret;
    }

    private static SPMsgRspEmpty unbind(Context context){
        Log.d(TAG,"user "+mUID.username+"@"+mUID.svr_host+":"+mUID.svr_port+" unbind devid "+devid);
        return SPSecID.secidUnbindDevID(context, mUID, devid);
    }

    /**
     * Shared failure result for calls made without a context.
     */
    private static SPSecIDTianjiSDK.Result errorNotInitialized(){
        SPSecIDTianjiSDK.Result result = new SPSecIDTianjiSDK.Result();
        result.errorCode = SPSecIDTianjiSDK.RESULT_ERROR;
        result.errorMessage = "未初始化";
        return result;
    }

    /**
     * Returns true only when both a host and a username are stored. The context is used only the
     * first time, to open the preferences file named after the package plus ".secid_sdk_db"; a
     * missing port reads as 443.
     */
    private static boolean loadData(Context context){
        if (mUID == null) {
            mUID = new SPSecIDUID();
        }
        if (sp == null) {
            sharedperferences_name = context.getPackageName() + ".secid_sdk_db";
            Log.i(TAG, "loadData: init sharedperferences_name is " + sharedperferences_name);
            sp = context.getApplicationContext().getSharedPreferences(sharedperferences_name, Context.MODE_PRIVATE);
        }
        // 获取用户
        mUID.svr_host = sp.getString(DATA_SVR_HOST, "");
        mUID.svr_port = sp.getInt(DATA_SVR_PORT, 443);
        mUID.username = sp.getString(DATA_USERNAME, "");
        mUID.otp_offline = sp.getBoolean(DATA_OTP_OFFLINE, false);
        mUID.offset_time = sp.getLong(DATA_OFFSET_TIME, 0);

        Log.i(TAG, "loadData: svr_host[" + mUID.svr_host + "], " +
                "svr_port[" + mUID.svr_port + "], username[" + mUID.username + "], " +
                "otp_offline[" + mUID.otp_offline + "], offset_time[" + mUID.offset_time + "]");

        if (TextUtils.isEmpty(mUID.svr_host) || TextUtils.isEmpty(mUID.username)) {
            Log.e(TAG, "loadData => user is not login");
            return false;
        }
        return true;
    }

    private static void saveData(SPSecIDUserInfo userinfo){
        if (sp == null) {
            Log.e(TAG, "saveData sp is null");
            return;
        }
        Log.i(TAG, "saveData");
        // commit writes synchronously, so the loadData call below reads the values just saved.
        SharedPreferences.Editor data = sp.edit();
        data.putString(DATA_SVR_HOST, userinfo.host);
        data.putInt(DATA_SVR_PORT, userinfo.port);
        data.putString(DATA_USERNAME, userinfo.username);
        data.putBoolean(DATA_OTP_OFFLINE, userinfo.otp_offline);
        data.putLong(DATA_OFFSET_TIME, userinfo.otp_offset);
        data.commit();
        // Passing null is possible because sp is non-null here and loadData only uses the context
        // to open sp; this refreshes mUID, including otp_offline and offset_time.
        loadData(null);
    }
    /**
     * Opens the preferences itself so a logout can clear data even when nothing was loaded in this
     * process.
     */
    private static void clearData(Context context) {
        if (sp == null) {
            sharedperferences_name = context.getPackageName() + ".secid_sdk_db";
            Log.i(TAG, "clearData => init sharedperferences_name is " + sharedperferences_name);
            sp = context.getApplicationContext().getSharedPreferences(sharedperferences_name, Context.MODE_PRIVATE);
        }
        Log.i(TAG, "clear userdata.");
        SharedPreferences.Editor data = sp.edit();
        data.putString(DATA_SVR_HOST, "");
        data.putInt(DATA_SVR_PORT, 0);
        data.putString(DATA_USERNAME, "");
        data.commit();

        // Setting mUID to null makes request report the user as not logged in until the next load.
        mUID = null;
    }

    /**
     * Linear search through the cached apps; the first app whose pkgname equals the argument wins,
     * and every miss, including a null or empty list, yields "".
     */
    private static String searchAppid(String package_name){
        if (package_name == null || TextUtils.isEmpty(package_name)) {
            Log.e(TAG, "authCode package_name is null");
            return "";
        }
        Log.d(TAG, "searchAppid by pacage name => " + package_name);
        if (app_portal_list == null) {
            Log.e(TAG, "app_portal_list is null");
            return "";
        }
        if (app_portal_list.size() <= 0) {
            Log.e(TAG, "app_portal_list size is 0");
            return "";
        }
        for ( int i = 0; i < app_portal_list.size(); i++) {
            SPSecIDExtAppInfo app = app_portal_list.get(i);
            if (app.pkgname.equals(package_name)) {
                Log.d(TAG, "find appid is "+app.appid);
                return app.appid;
            }
        }
        return "";
    }
    /**
     * Takes the dev_id of the first element that parses as a JSON object and stops; elements that
     * are not objects are skipped. A null or empty list leaves the previous devid unchanged, and a
     * missing dev_id key gives "" through optString.
     */
    private static void getDeviceID(String bind_dev_list){
        Log.e(TAG, "bind_dev_list is " + bind_dev_list);
        if (!TextUtils.isEmpty(bind_dev_list)) {
            try {
                JSONArray j = new JSONArray(bind_dev_list);
                for(int n = 0; n < j.length(); n++) {
                    try {
                        devid = j.getJSONObject(n).optString("dev_id");
                        break;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {

            }
        }
        Log.i(TAG, "get bind deviceID is " + devid);
    }

    /**
     * Synchronized so the lazy table fill runs once when getError is called from several threads.
     */
    public static synchronized String getError(int errorCode)
    {
        if(ErrCode.size() < 1)
            init();
        // Clears the top four bits before lookup, e.g. 0x11000406 becomes 0x1000406 and maps to
        // its message; a code not in the table comes back as hex text, so 0x1000415 returns
        // "1000415".
        errorCode = errorCode &0x0FFFFFFF;
        String ret = ErrCode.get(errorCode);
        if (ret != null)
            return ret;
        return Integer.toHexString(errorCode);
    }

    /**
     * Keys carry the high category bits as stored after masking; several codes share the same
     * message, such as the three session-expired entries.
     */
    private static void init(){
        ErrCode.put(0x2000402, "认证服务器不可达");
        ErrCode.put(0x2000404, "会话已过期，请重新登录");
        ErrCode.put(0x1000401, "配置错误，请联系管理员");
        ErrCode.put(0x1000402, "服务未开启，请联系管理员");
        ErrCode.put(0x1000403, "获取用户数据失败，请重新登录");
        ErrCode.put(0x1000404, "会话已过期，请重新登录");
        ErrCode.put(0x1000405, "服务器错误，请稍后重试");
        ErrCode.put(0x1000406, "用户名或密码错误");
        ErrCode.put(0x1000407, "Root设备禁止访问");
        ErrCode.put(0x1000408, "登录流程错误");
        ErrCode.put(0x1000409, "发现病毒，请杀毒后重新登录");
        ErrCode.put(0x100040A, "网关发送短信验证码失败，请稍后再试或联系管理员");
        ErrCode.put(0x100040B, "网关发送邮箱验证码失败，请稍后再试或联系管理员");
        ErrCode.put(0x100040C, "短信验证码错误或失效");
        ErrCode.put(0x100040D, "邮箱验证码错误或失效");
        ErrCode.put(0x100040E, "设备绑定失败");
        ErrCode.put(0x100040F, "会话已过期，请重新登录");
        ErrCode.put(0x1000410, "认证服务器不可达");
        ErrCode.put(0x1000411, "设备绑定失败");
        ErrCode.put(0x1000412, "当前终端被管理员注销，请重新登录");
        ErrCode.put(0x1000413, "当前终端被管理员禁用，请联系管理员");
        ErrCode.put(0x1000414, "备份服务关闭");
        ErrCode.put(0x1000416, "无效应用,请联系管理员");
        ErrCode.put(0x1000418, "无效二维码");
        ErrCode.put(0x1000419, "二维码超时");
        ErrCode.put(0x100041A, "无效验证码");
        ErrCode.put(0x100041B, "无效验证码");
        ErrCode.put(0x100041C, "密码强度太低");
        ErrCode.put(0x100041D, "密码错误");
        ErrCode.put(0x100041E, "新旧密码相同");
        ErrCode.put(0x100041F, "禁止修改密码");
        ErrCode.put(0x1000420, "用户设备绑定数已达上限");
        ErrCode.put(0x1000421, "许可使用数已达上限");
        ErrCode.put(0x1000422, "账号被锁定，请联系管理员");
        ErrCode.put(0x1000423, "账号被禁用，请联系管理员");
        ErrCode.put(0x1000424, "不允许从当前网络登录，请切换接入网络再尝试");
        ErrCode.put(0x1000425, "验证旧密码失败");
        ErrCode.put(0x1000426, "未配置有效手机号码，请联系管理员");
        ErrCode.put(0x1000427, "未配置有效邮箱地址，请联系管理员");
        ErrCode.put(0x1000431, "用户名不存在");
        ErrCode.put(0x1000437, "用户许可使用数已达上限");
        ErrCode.put(0x1000438, "应用的动态口令服务未开启，请联系管理员");
        ErrCode.put(0x1000439, "应用的二维码服务未开启，请联系管理员");
        ErrCode.put(0x100043A, "应用的安全令牌服务未开启，请联系管理员");
        ErrCode.put(0x100043B, "未授权访问该应用，请联系管理员");
        ErrCode.put(0x1000441, "许可已过期，请联系管理员");
        //for push
        ErrCode.put(0x1000444, "非常用设备");
        ErrCode.put(0x1000445, "令牌已过期");
        ErrCode.put(0x1000446, "非常用设备，请去柜台办理");
        ErrCode.put(0x1000447, "无效的推送请求");
        ErrCode.put(0x1000448, "推送请求已超时");
        ErrCode.put(0x1000450, "推送请求已被处理");
        ErrCode.put(0x1000452, "解绑设备失败");

        // Value that getError produces for an all-ones code after its 0x0FFFFFFF mask.
        ErrCode.put(0xFFFFFFF, "网络连接失败");
    }
}
