/*
 * Wraps the SPSecID calls in a static, single-instance client for one app. initialize binds a
 * Context, loads the last saved server and user from private SharedPreferences, and checks the
 * session with a token refresh. login then drives a possibly multi-round exchange with the server,
 * while generateToken and logout act on the loaded user. All state lives in static fields, so
 * initialize must run first; until a Context is set, the other public methods return a
 * not-initialized result or do nothing. Each outcome is reported as a Result whose message comes
 * from getError, which maps server error codes to text.
 */
package com.garvira.sportal.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.secid.SPSecID;
import com.garvira.sportal.secid.SPSecIDUID;
import com.garvira.sportal.secid.SPSecIDUserInfo;
import com.garvira.sportal.secid.SPTOtpTokenInfo;

import java.util.Properties;

public class SPSecIDClientSDK {
    private static final String TAG = "SPSecIDClientSDK";

    /* 保存用户信息key */
    private static final String DATA_SVR_HOST = "svr_host";
    private static final String DATA_SVR_PORT = "svr_port";
    private static final String DATA_USERNAME = "username";
    private static final String DATA_OTP_OFFLINE = "otp_offline";
    private static final String DATA_OFFSET_TIME = "offset_time";

    /**
     * Derived from the package name in initialize: a package com.example.app gives
     * com.example.app.secid_sdk_db.
     */
    private static String sharedperferences_name = "";
    private static SharedPreferences sp = null;
    private static SharedPreferences.Editor edit = null;

    /**
     * Token from a successful login round, sent back on the next round so that follow-up rounds
     * continue the same login; it is cleared once a round ends with req_code 0.
     */
    private static String access_token = "";
    /**
     * Step the server asked for on the last login round: 0 means none, 3 asks for an SMS code and
     * 4 for an email code. initialize resets it to 0, so a pending verification does not survive
     * re-initialization.
     */
    private static int req_code = 0;

    private static Context mContext = null;

    /**
     * Record of the user and server, loaded in initialize. login updates its host, port and
     * username, and logout and generateToken read it.
     */
    private static SPSecIDUID mUID;

    /**
     * Keys the caller puts into the Properties passed to login; the SMS and email keys match the
     * literal names login reads when req_code is 3 or 4.
     */
    public static final String PROPERTIES_USERNAME = "username";
    public static final String PROPERTIES_USERPASS = "password";
    public static final String PROPERTIES_SMS_CODE = "check_code_sms";
    public static final String PROPERTIES_EMAIL_CODE = "check_code_mail";

    /**
     * Keys under which generateToken stores the one-time password and its remaining seconds in
     * Result.data.
     */
    public static final String RESPONSE_OTP = "totp";
    public static final String RESPONSE_OTP_TIME_LEFT = "left_seconds";

    /* 错误码对应的提示信息 */
    static private SparseArray<String> ErrCode = new SparseArray<>();

    /* 返回码 */
    public static final int RESULT_SUCCESS = 0;
    /**
     * initialize and login map known cases to these values, but other server codes can also appear
     * unchanged in errorCode.
     */
    public static final int RESULT_ERROR = -1;
    public static final int RESULT_NEED_LOGIN = 1;
    public static final int RESULT_NEED_SMS = 2;
    public static final int RESULT_NEED_EMAIL = 3;

    /**
     * Outcome of a call; it defaults to RESULT_ERROR with an empty message and empty data, so any
     * path that returns without setting fields reports a failure.
     */
    public static class Result {
        /** 错误码, 成功为0 */
        public int errorCode;
        /** 错误提示*/
        public String errorMessage;
        /**
         * Extra output, filled only by generateToken.
         */
        public Properties data;

        public Result() {
            this.errorCode = RESULT_ERROR;
            this.errorMessage = "";
            this.data = new Properties();
        }
    }

    /**
     * 初始化SDK
     * 调用方法生命周期内首先调用该方法，然后调用登录、生成TOTP方法
     */
    public static Result initialize(Context context) {
        // The context and req_code are stored before the null check, so a null context also leaves
        // mContext null and the other methods refuse to run.
        mContext = context;
        req_code = 0;
        Result result = new Result();
        if (context == null) {
            Log.e(TAG, "initialize error: context is null");
            result.errorMessage = "context is null";
            return result;
        }

        sharedperferences_name = context.getPackageName() + ".secid_sdk_db";
        Log.i(TAG, "initialize: sharedperferences_name is " + sharedperferences_name);

        // Uses the application context rather than the one passed in; loadData reads through sp,
        // so sp must be set here first.
        sp = context.getApplicationContext().getSharedPreferences(sharedperferences_name, Context.MODE_PRIVATE);
        mUID = loadData();
        // saveData is the only writer of these entries, so an empty host or username means no
        // earlier login finished with req_code 0 and the caller must call login.
        if (TextUtils.isEmpty(mUID.svr_host) || TextUtils.isEmpty(mUID.username)) {
            Log.d(TAG, "userdata is not init, do login first");
            result.errorCode = RESULT_NEED_LOGIN;
            result.errorMessage = "用户未登录";
            return result;
        }
        else {
            // 刷新令牌参数uid的有效性来判断用户是否已登录
            SPMsgRsp rsps = SPSecID.refreshToken(mContext.getApplicationContext(), mUID);
            int errcode = rsps.errcode;
            Log.d(TAG, "refreshToken errcode is " + errcode + ", errmsg is " + getError(errcode));
            // The returned data is only checked and logged; the result is decided from errcode
            // alone.
            Object us = rsps.data();
            if (us == null)
                Log.e(TAG, "refreshToken userinfo is null");

            // 开启了离线功能
            if (mUID.otp_offline && (errcode & 0xFFFFFF) == 0xFFFFFF) {
                result.errorCode = RESULT_SUCCESS;
                result.errorMessage = "离线功能已开启";
                return result;
            }

            // Masking to the low 24 bits drops the high category byte, so 16778244 from the error
            // table becomes 1028 and 16778243 becomes 1027, matching the cases below.
            int code = errcode & 0xFFFFFF;
            // Socket连接失败
            if (code == 0xFFFFFF) {
                result.errorCode = RESULT_NEED_LOGIN;
                result.errorMessage = "网络连接失败";
            }
            // 会话已过期
            else if (code == 1028) {
                result.errorCode = RESULT_NEED_LOGIN;
                result.errorMessage = getError(errcode);
            }
            // 获取用户数据失败
            else if (code == 1027) {
                result.errorCode = RESULT_NEED_LOGIN;
                result.errorMessage = getError(errcode);
            }
            // 其他错误
            else {
                // The unmasked server code is returned, so a refresh that returns 0 yields
                // RESULT_SUCCESS and any other code reaches the caller unchanged.
                result.errorCode = rsps.errcode;
                result.errorMessage = getError(errcode);
            }

            return result;
        }
    }

    /**
     * 登录认证服务器
     * 目前支持的登录方式有用户名密码登录、短信登录、邮件登录
     * 需要验证码时返回RESULT_NEED_SMS或RESULT_NEED_EMAIL，传入验证码后再次调用该方法
     */
    public static Result login(String host, int port, Properties loginData) {
        // login needs initialize to have set mContext and mUID, which it updates after a
        // successful round.
        if (mContext == null) {
            Log.e(TAG, "login:context is null");
            return errorNotInitialized();
        }

        Result result = new Result();
        // 传入参数合法性判断
        if (TextUtils.isEmpty(host) || port == 0) {
            result.errorCode = RESULT_ERROR;
            result.errorMessage = "传入地址或端口错误";
            return result;
        }

        SPMsgRsp rsps;
        int errcode;

        // 登录
        Log.d(TAG, "login " + host + ":" + port + ", request code is " + req_code);

        // 服务端要求二次验证登录
        if (req_code > 0) {
            // loginData is modified in place and must not be null; the pending step from the
            // previous round is sent back under req_code.
            loginData.setProperty("req_code", String.valueOf(req_code));

            // 分别验证短信验证码和邮件验证码
            if (req_code == 3 || req_code == 4) {
                String sms_code = loginData.getProperty("check_code_sms", "");
                String mail_code = loginData.getProperty("check_code_mail", "");
                Log.d(TAG, "check_code_sms is " + (TextUtils.isEmpty(sms_code) ? "empty" : "set")
                        + ", check_code_mail is " + (TextUtils.isEmpty(mail_code) ? "empty" : "set"));

                // Only the code for the requested channel is required. With req_code 3 an empty
                // SMS code, or with 4 an empty email code, stops the call before any request;
                // req_code is left as it was so the caller can retry.
                if (TextUtils.isEmpty(req_code == 3 ? sms_code : mail_code)) {
                    result.errorCode = RESULT_ERROR;
                    result.errorMessage = "验证码未传入";

                    return result;
                }
            }
        }

        // 设置是支持病毒校验
        loginData.setProperty("virus", "1");

        // 第二次请求，设置要登录的目标对象
        loginData.setProperty("access_token", access_token);

        rsps = SPSecID.loginServer(mContext.getApplicationContext(), host, port, loginData);
        errcode = rsps.errcode;

        SPSecIDUserInfo rspUser;
        // A null user info means no step data came back; the code and its text are returned and
        // req_code keeps its previous value.
        rspUser = (SPSecIDUserInfo) rsps.data();
        if (rspUser == null) {
            result.errorCode = errcode;
            result.errorMessage = getError(errcode);
            Log.e(TAG, "loginServer return null, msg is " + result.errorMessage);
            return result;
        }

        // req_code is replaced from every non-null reply, so a reply carrying 0 ends the
        // multi-round flow even when errcode is nonzero.
        req_code = rspUser.req_code;
        Log.i(TAG, "loginServer response errcode is " + errcode + ", req_code is " + req_code);

        result.errorCode = errcode;

        // The token and mUID fields are taken from the reply only when errcode is 0; on failure
        // the server code is returned with its text from getError.
        if (errcode == 0) {
            if (rspUser.access_token != null && !rspUser.access_token.isEmpty())
                access_token = rspUser.access_token;

            mUID.svr_host = rspUser.host;
            mUID.svr_port = rspUser.port;
            mUID.username = rspUser.username;

            // req_code 0 finishes the login: the user is persisted so the next initialize can
            // refresh it, and the token is dropped. Codes 3 and 4 ask the caller to call login
            // again with the matching key set. Codes 2 and 5 are reported as errors, and any other
            // value leaves errorCode 0 with an empty message.
            if (req_code == 0) {
                //重置access_token,下次登录将不再指定目标登录对象
                access_token = "";
                saveData(rspUser);
            } else if (req_code == 2) {
                // 需要杀毒
                result.errorCode = RESULT_ERROR;
                result.errorMessage = "需要杀毒";
            } else if (rspUser.req_code == 3) {
                // 手机验证码
                result.errorCode = RESULT_NEED_SMS;
                result.errorMessage = "手机验证码登录";
            } else if (rspUser.req_code == 4) {
                // 邮箱验证码
                result.errorCode = RESULT_NEED_EMAIL;
                result.errorMessage = "邮箱验证码登录";
            } else if (rspUser.req_code == 5) {
                // 修改密码
                result.errorCode = RESULT_ERROR;
                result.errorMessage = "需要修改密码";
            }
        } else {
            result.errorMessage = getError(errcode);
        }

        return result;
    }

    /* 登出操作 */
    public static void logout() {
        // Without initialize there is no mUID to log out, so the call just returns.
        if (mContext == null) {
            Log.e(TAG, "logout context is null");
            return;
        }

        Log.i(TAG, "logout " + mUID.username + '@' + mUID.svr_host + ':' + mUID.svr_port);

        // The server logout runs on a new thread and its outcome is not reported; this method
        // leaves the saved preferences and mUID unchanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SPSecID.logout(mContext, mUID);
            }
        }).start();
    }

    /**
     * 生成TOTP
     * 调用前需要先初始化并已登录
     */
    public static Result generateToken() {
        if (mContext == null) {
            Log.e(TAG, "generateToken: context is null");
            return errorNotInitialized();
        }

        Log.i(TAG, "generateToken " + mUID.username + '@' + mUID.svr_host + ':' + mUID.svr_port);

        // The token is computed from mUID with no Context, so it depends on the state that
        // initialize and login left there.
        SPTOtpTokenInfo token = SPSecID.totpGenerateToken(mUID);
        Result result = new Result();
        result.errorCode = token.errcode;
        result.errorMessage = getError(token.errcode);
        // Both values are stored whatever the errcode, so callers should check errorCode before
        // using them.
        result.data.put(RESPONSE_OTP, token.token);
        result.data.put(RESPONSE_OTP_TIME_LEFT, token.left);

        Log.i(TAG, "totpGenerateToken errcode is " + getError(token.errcode) + ", left is " + token.left);

        return result;
    }

    /* 未初始化错误处理 */
    private static Result errorNotInitialized() {
        Result result = new Result();
        result.errorCode = RESULT_ERROR;
        result.errorMessage = "未初始化";
        return result;
    }

    /* 读取SDK保存在文件中的用户信息 */
    private static SPSecIDUID loadData() {
        SPSecIDUID userData = new SPSecIDUID();

        // initialize sets sp immediately before it calls loadData.
        if (sp == null) {
            Log.e(TAG, "loadData: sp is null");
            return null;
        }
        userData.svr_host = sp.getString(DATA_SVR_HOST, "");
        // Missing entries fall back to an empty host and username, port 443, offline off and
        // offset 0; initialize reads the empty host or username as not logged in.
        userData.svr_port = sp.getInt(DATA_SVR_PORT, 443);
        userData.username = sp.getString(DATA_USERNAME, "");
        userData.otp_offline = sp.getBoolean(DATA_OTP_OFFLINE, false);
        userData.offset_time = sp.getLong(DATA_OFFSET_TIME, 0);

        Log.i(TAG, "loadData: svr_host[" + userData.svr_host + "], svr_port[" + userData.svr_port
                + "], username[" + userData.username + "], otp_offline[" + userData.otp_offline
                + "], offset_time[" + userData.offset_time + "]");
        return userData;
    }

    /* 登录后保存用户信息 */
    private static void saveData(SPSecIDUserInfo spSecIDUserInfo) {
        if (sp == null) {
            Log.e(TAG, "saveData sp is null");
            return;
        }
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(DATA_SVR_HOST, spSecIDUserInfo.host);
        edit.putInt(DATA_SVR_PORT, spSecIDUserInfo.port);
        edit.putString(DATA_USERNAME, spSecIDUserInfo.username);
        edit.putBoolean(DATA_OTP_OFFLINE, spSecIDUserInfo.otp_offline);
        // The reply's otp_offset is stored under the offset_time key, which loadData reads back
        // into offset_time.
        edit.putLong(DATA_OFFSET_TIME, spSecIDUserInfo.otp_offset);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next loadData sees the new values.
        edit.apply();
    }

    /* 获取错误码的错误信息 */
    public static synchronized String getError(int errcode) {
        // The table is filled lazily on first use; synchronized stops two first calls from filling
        // it at the same time.
        if (ErrCode.size() < 1)
            init();

        // Masking to 28 bits turns -1 into 0xFFFFFFF, the network-failure entry, while other
        // values keep their low 28 bits.
        errcode &= 0xFFFFFFF;

        String msg = ErrCode.get(errcode);
        // An unknown code comes back as its hex text; for example, 1028 gives "404".
        return (msg == null) ? Integer.toHexString(errcode) : msg;
    }

    /**
     * Keys are whole codes including the high category byte, so getError needs the full code, not
     * the 24-bit value that initialize compares.
     */
    private static void init() {
        ErrCode.put( 33555458 ,"认证服务器不可达");
        ErrCode.put( 33555460 ,"会话已过期，请重新登录");

        ErrCode.put( 16778241 ,"配置错误，请联系管理员");
        ErrCode.put( 16778242 ,"服务未开启，请联系管理员");
        ErrCode.put( 16778243 ,"获取用户数据失败，请重新登录");
        ErrCode.put( 16778244 ,"会话已过期，请重新登录");
        ErrCode.put( 16778245 ,"服务器错误，请稍后重试");
        ErrCode.put( 16778246 ,"用户名或密码错误");
        ErrCode.put( 16778247 ,"Root设备禁止访问");
        ErrCode.put( 16778248 ,"登录流程错误");
        ErrCode.put( 16778249 ,"发现病毒，请杀毒后重新登录");
        ErrCode.put( 16778250 ,"网关发送短信验证码失败，请稍后再试或联系管理员");
        ErrCode.put( 16778251 ,"网关发送邮箱验证码失败，请稍后再试或联系管理员");
        ErrCode.put( 16778252 ,"短信验证码错误或失效");
        ErrCode.put( 16778253 ,"邮箱验证码错误或失效");
        ErrCode.put( 16778254 ,"设备绑定失败");
        ErrCode.put( 16778255 ,"会话已过期，请重新登录");
        ErrCode.put( 16778256 ,"认证服务器不可达");
        ErrCode.put( 16778257 ,"设备绑定失败");
        ErrCode.put( 16778258 ,"当前终端被管理员注销，请重新登录");
        ErrCode.put( 16778259 ,"当前终端被管理员禁用，请联系管理员");
        ErrCode.put( 16778260 ,"备份服务关闭");
        ErrCode.put( 16778262 ,"无效二维码");
        ErrCode.put( 16778264 ,"无效二维码");
        ErrCode.put( 16778265 ,"二维码超时");
        ErrCode.put( 16778266 ,"无效验证码");
        ErrCode.put( 16778267 ,"无效验证码");
        ErrCode.put( 16778268 ,"密码强度太低");
        ErrCode.put( 16778269 ,"密码错误");
        ErrCode.put( 16778270 ,"新旧密码相同");
        ErrCode.put( 16778271 ,"禁止修改密码");
        ErrCode.put( 16778272 ,"用户设备绑定数已达上限");
        ErrCode.put( 16778273 ,"许可使用数已达上限");
        ErrCode.put( 16778274 ,"账号被锁定，请联系管理员");
        ErrCode.put( 16778275 ,"账号被禁用，请联系管理员");
        ErrCode.put( 16778276 ,"不允许从当前网络登录，请切换接入网络再尝试");
        ErrCode.put( 16778277 ,"验证旧密码失败");
        ErrCode.put( 16778278 ,"未配置有效手机号码，请联系管理员");
        ErrCode.put( 16778279 ,"未配置有效邮箱地址，请联系管理员");
        ErrCode.put( 16778289 ,"用户名不存在");
        ErrCode.put( 16778295 ,"用户许可使用数已达上限");
        ErrCode.put( 16778296 ,"应用的动态口令服务未开启，请联系管理员");
        ErrCode.put( 16778297 ,"应用的二维码服务未开启，请联系管理员");
        ErrCode.put( 16778298 ,"应用的安全令牌服务未开启，请联系管理员");
        ErrCode.put( 16778299 ,"未授权访问该应用，请联系管理员");
        ErrCode.put( 16778305 ,"许可已过期，请联系管理员");
        ErrCode.put( 16778308 ,"非常用设备");
        ErrCode.put( 16778309 ,"令牌已过期");
        ErrCode.put( 16778310 ,"非常用设备，请去柜台办理");
        ErrCode.put( 16778311 ,"无效的推送请求");
        ErrCode.put( 16778312 ,"推送请求已超时");
        ErrCode.put( 16778320 ,"推送请求已被处理");
        ErrCode.put( 16778322 ,"解绑设备失败");

        // getError produces this key for an input of -1, so a connection failure reported as -1
        // maps here.
        ErrCode.put( 0xFFFFFFF ,"网络连接失败");
    }
}
