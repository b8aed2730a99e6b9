/*
 * Handles JPush SDK callbacks. When a user taps a push notification, it reads the notification's
 * JSON extras, picks a page from the integer "type" field and starts BaseWebViewActivity with
 * extras built by H5PageLinkerManager; one branch of the private variant starts
 * MeetingMessageActivity instead. Tag, alias, tag-check and mobile-number results go first to the
 * TagAliasOperatorHelper singleton and then to the base class. The other callbacks only log. No
 * state is kept between callbacks apart from the constant log tag, so each notification is handled
 * on its own.
 */
package com.valmetia.gaochi.receiver

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.os.bundleOf
import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import com.valmetia.gaochi.model.TagAliasOperatorHelper
import com.valmetia.gaochi.model.manager.H5PageLinkerManager
import com.valmetia.gaochi.ui.message.MeetingMessageActivity
import com.valmetia.gaochi.ui.web.BaseWebViewActivity
import com.valmetia.gaochi.utils.TextUtils
import org.json.JSONObject

/**
 * The overrides below are the entry points the JPush SDK calls, each with the Context the event
 * arrived on.
 */
class JPushReceiver : JPushMessageReceiver() {
    override fun onMessage(context: Context, customMessage: CustomMessage) {
        // Every callback traces with Log.e, so these entries show at error priority in logcat.
        Log.e(TAG, "[onMessage] $customMessage")
        processCustomMessage(context, customMessage)
    }

    override fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {
        Log.e(TAG, "[onNotifyMessageOpened] $message")
        //打开自定义的Activity
        try {
            //解析字符串"{"type":1,"id":"12222"}"
            message.notificationExtras?.let {
                // Null or empty extras skip everything. A string that is not valid JSON makes the
                // JSONObject constructor throw, and the outer catch swallows any Throwable, so the
                // tap opens nothing and the receiver keeps running.
                if (TextUtils.isNotEmpty(it)) {
                    val jsonObject = JSONObject(it)
                    // Without a "type" key nothing is opened. getInt accepts a number or a numeric
                    // string, so "type":5 and "type":"5" reach the same branch; a non-numeric
                    // value throws JSONException, which is caught below.
                    if (jsonObject.has("type")) {
                        val type = jsonObject.getInt("type")
                        // Types with no branch here, such as 0 or 12, match nothing, so the tap
                        // does nothing.
                        when (type) {
                            5 ->{
                                // Example: extras {"type":5,"id":"12222"} give the detail bundle
                                // for the title 公告详情 (announcement details) and id "12222"; with
                                // no "id" key the id falls back to "0".
                                val intent = Intent(context, BaseWebViewActivity::class.java).apply {
                                    val detailsId = jsonObject.optString("id", "0")
                                    putExtras(H5PageLinkerManager.getDetailLinkerBundle("公告详情" ,detailsId))
                                    // NEW_TASK is needed because startActivity is called from a
                                    // receiver Context rather than an Activity. CLEAR_TOP clears
                                    // activities sitting above an existing BaseWebViewActivity in
                                    // that task. Every branch sets the same pair.
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                                context.startActivity(intent)
                            }
                            6 -> {
                                val intent = Intent(context, BaseWebViewActivity::class.java).apply {
                                    val detailsId = jsonObject.optString("id", "0")
                                    // Same as type 5, but with the title 通知详情 (notice details).
                                    putExtras(H5PageLinkerManager.getDetailLinkerBundle("通知详情" , detailsId))
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                                context.startActivity(intent)
                            }
                            // These five types share one Intent, and the inner when fills a fresh
                            // Bundle by type. Types 9 and 10 call getLinkerBundle with a title
                            // only and ignore "id"; types 7, 8 and 11 pass "id" (default "0") to
                            // getDetailLinkerBundle.
                            8,9,7,10,11 -> { //党建工作、投票、规章制度、工资条、详情

                                val intent = Intent(context, BaseWebViewActivity::class.java).apply {
                                    val bundle = Bundle()
                                    when(type){
                                         8->{
                                             bundle.putAll(H5PageLinkerManager.getDetailLinkerBundle("党建工作", jsonObject.optString("id", "0")))
                                         }
                                         9->{
                                             bundle.putAll(H5PageLinkerManager.getLinkerBundle("投票"))
                                         }
                                         10->{
                                             bundle.putAll(H5PageLinkerManager.getLinkerBundle("规章制度"))
                                         }
                                         11->{
                                             bundle.putAll(H5PageLinkerManager.getDetailLinkerBundle("工资条", jsonObject.optString("id", "0")))
                                         }
                                        7 ->{
                                            bundle.putAll(H5PageLinkerManager.getDetailLinkerBundle("详情", jsonObject.optString("id", "0")))
                                        }
                                    }
                                    // The outer case admits only 7 to 11 and the inner when has a
                                    // branch for each, so the bundle copied into the extras is
                                    // always filled.
                                    putExtras(bundle)
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                                context.startActivity(intent)
                            }
                            1 ->{   // 打开车辆审批H5页面
                                val intent = Intent(context, BaseWebViewActivity::class.java).apply {
                                    val detailsId = jsonObject.optString("id", "0")
                                    // Only "id" feeds this branch. The extras are built by hand
                                    // under the keys "h5_title" and "linker" rather than by a
                                    // H5PageLinkerManager bundle helper.
                                    val carDetailLinker = H5PageLinkerManager.getCarDetailLinker(detailsId)
                                    putExtras(bundleOf(
                                        "h5_title" to "公文办理",
                                        "linker" to carDetailLinker
                                    ))
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                                context.startActivity(intent)
                            }
                            2 ->{   // 打开公文拟办H5页面
                                val intent = Intent(context, BaseWebViewActivity::class.java).apply {
                                    val warrantId = jsonObject.optString("id", "0")
                                    val draftmode = jsonObject.optString("step", "")
                                    val tpltype = jsonObject.optString("tpltype", "")
                                    val tplid = jsonObject.optString("tplid", "")
                                    val perid = jsonObject.optString("perid", "")
                                    // JSON keys map to arguments as follows: "id" to the first,
                                    // "tpltype" to the second, "tplid" to the third, "step" to the
                                    // fourth and sixth, and "perid" to the fifth. A missing "id"
                                    // becomes "0" and any other missing key becomes an empty
                                    // string.
                                    val handleDetailLinker = H5PageLinkerManager.getHandleDetail(warrantId, tpltype, tplid, draftmode, perid, draftmode)
                                    putExtras(bundleOf(
                                        "h5_title" to "公文办理",
                                        "linker" to handleDetailLinker
                                    ))
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                                context.startActivity(intent)
                            }
                            3 ->{   // 打开审批H5页面
                                val intent = Intent(context, BaseWebViewActivity::class.java).apply {
                                    val perid = jsonObject.optString("id", "0")
                                    val pertype = jsonObject.optString("pertype", "")
                                    val step = jsonObject.optString("step", "")
                                    val uid = jsonObject.optString("uid", "")
                                    val id = jsonObject.optString("perid", "")
                                    // Mapping: "id" (held in the local named perid) goes to the
                                    // first argument, "pertype" to the second, "step" to the third
                                    // and sixth, "uid" to the fourth, and "perid" to the fifth;
                                    // "id" defaults to "0" and the rest to "".
                                    val approvalDetailLinker = H5PageLinkerManager.getApprovalDetail(perid, pertype,step, uid, id, step)
                                    putExtras(bundleOf(
                                        "h5_title" to "审批详情",
                                        "linker" to approvalDetailLinker
                                    ))
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                                context.startActivity(intent)
                            }
                            4 ->{   // 打开会议H5页面
                                val intent = Intent(context, BaseWebViewActivity::class.java).apply {
                                    val meetingId = jsonObject.optString("id", "0")
                                    // optInt gives 0 when "approval" is missing or not numeric, so
                                    // only a value of 1 selects 会议审批 (meeting approval); any other
                                    // value uses the meeting-details title.
                                    if(jsonObject.optInt("approval", 0) == 1){
                                        putExtras(H5PageLinkerManager.getDetailLinkerBundle("会议审批", meetingId))
                                    }else{
                                        putExtras(H5PageLinkerManager.getDetailLinkerBundle(" 会议详情 ", meetingId))
                                    }
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                                context.startActivity(intent)
                            }
                        }
                    }
                }
            }
        } catch (throwable: Throwable) {

        }
    }

    //type    2：待办工作   0：公告  1：通知  3:会议消息
    private fun handleNotifyMessageOpened(context: Context, message: NotificationMessage) {
        //打开自定义的Activity
        try {
            //解析字符串"{"type":1,"id":"12222"}"
            message.notificationExtras?.let {
                // Parsing and error handling match onNotifyMessageOpened, but the type table
                // differs, so the same number opens another page. For example, type 1 opens the
                // notice page here but vehicle approval there, and type 4 opens the vote page here
                // but a meeting page there.
                if (TextUtils.isNotEmpty(it)) {
                    val jsonObject = JSONObject(it)
                    if (jsonObject.has("type")) {
                        val type = jsonObject.getInt("type")
                        when (type) {
                            // The inner when covers all three outer values; type 4 maps to the
                            // vote page, which takes no id.
                            4,7,8 -> { //投票、详情、党建工作
                                val intent = Intent(context, BaseWebViewActivity::class.java).apply {
                                    val bundle = Bundle()
                                    when(type){
                                        4 ->{
                                            bundle.putAll(H5PageLinkerManager.getLinkerBundle("投票"))
                                        }
                                        8 ->{
                                            bundle.putAll(H5PageLinkerManager.getDetailLinkerBundle("党建工作", jsonObject.optString("id", "0")))
                                        }
                                        7 ->{
                                            bundle.putAll(H5PageLinkerManager.getDetailLinkerBundle("详情", jsonObject.optString("id", "0")))
                                        }
                                    }
                                    putExtras(bundle)
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                                context.startActivity(intent)
                            }
                            0 -> {  // 打开公告H5页面
                                val intent = Intent(context, BaseWebViewActivity::class.java).apply {
                                    val detailsId = jsonObject.optString("id", "0")
                                    putExtras(H5PageLinkerManager.getDetailLinkerBundle("公告详情" ,detailsId))
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                                context.startActivity(intent)
                            }
                            1 -> {  // 打开通知H5页面
                                val intent = Intent(context, BaseWebViewActivity::class.java).apply {
                                    val detailsId = jsonObject.optString("id", "0")
                                    putExtras(H5PageLinkerManager.getDetailLinkerBundle("通知详情" ,detailsId))
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                                context.startActivity(intent)
                            }
                            // Types 2 and 5 build the same approval linker, with the same
                            // key-to-argument mapping as type 3 in onNotifyMessageOpened.
                            2,5 -> {  // 打开待办  审批 审批详情
                                val intent = Intent(context, BaseWebViewActivity::class.java).apply {
                                    val perid = jsonObject.optString("id", "0")
                                    val pertype = jsonObject.optString("pertype", "")
                                    val step = jsonObject.optString("step", "")
                                    val uid = jsonObject.optString("uid", "")
                                    val id = jsonObject.optString("perid", "")
                                    val approvalDetailLinker = H5PageLinkerManager.getApprovalDetail(perid, pertype,step, uid, id, step)
                                    putExtras(bundleOf(
                                        "h5_title" to "审批详情",
                                        "linker" to approvalDetailLinker
                                    ))
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                                context.startActivity(intent)
                            }
                            // Uses the same key-to-argument mapping as type 2 in
                            // onNotifyMessageOpened.
                            6 ->{
                                val intent = Intent(context, BaseWebViewActivity::class.java).apply {
                                    val warrantId = jsonObject.optString("id", "0")
                                    val draftmode = jsonObject.optString("step", "")
                                    val tpltype = jsonObject.optString("tpltype", "")
                                    val tplid = jsonObject.optString("tplid", "")
                                    val perid = jsonObject.optString("perid", "")
                                    val handleDetailLinker = H5PageLinkerManager.getHandleDetail(warrantId, tpltype, tplid, draftmode, perid, draftmode)
                                    putExtras(bundleOf(
                                        "h5_title" to "公文办理",
                                        "linker" to handleDetailLinker
                                    ))
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                                context.startActivity(intent)
                            }
                            // Matches type 1 in onNotifyMessageOpened, including the 公文办理 title.
                            11 ->{   //车辆审批
                                val intent = Intent(context, BaseWebViewActivity::class.java).apply {
                                    val detailsId = jsonObject.optString("id", "0")
                                    val carDetailLinker = H5PageLinkerManager.getCarDetailLinker(detailsId)
                                    putExtras(bundleOf(
                                        "h5_title" to "公文办理",
                                        "linker" to carDetailLinker
                                    ))
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                                context.startActivity(intent)
                            }
                            3 ->{   //会议
                                // This is the only branch that targets MeetingMessageActivity, and
                                // it adds no extras, so the notification's id is not passed on.
                                val intent = Intent(context, MeetingMessageActivity::class.java).apply {
                                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                                context.startActivity(intent)
                            }
                        }
                    }
                }
            }
        } catch (throwable: Throwable) {
        }
    }
    /**
     * 自定义消息
     */
    private fun processCustomMessage(context: Context, customMessage: CustomMessage) {
    }

    override fun onMultiActionClicked(context: Context, intent: Intent) {
        Log.e(TAG, "[onMultiActionClicked] 用户点击了通知栏按钮")
        // The SDK carries the tapped button's extra under this key; if the key is absent,
        // getString returns null, which is handled next.
        val nActionExtra = intent.extras!!.getString("cn.jpush.android.NOTIFIACATION_ACTION_EXTRA")
        //开发者根据不同 Action 携带的 extra 字段来分配不同的动作。
        if (nActionExtra == null) {
            Log.d(TAG, "ACTION_NOTIFICATION_CLICK_ACTION nActionExtra is null")
            return
        }
        // Only "my_extra1", "my_extra2" and "my_extra3" are recognised, and each one just logs;
        // any other string reaches the final branch.
        if (nActionExtra == "my_extra1") {
            Log.e(TAG,"[onMultiActionClicked] 用户点击通知栏按钮一")
        } else if (nActionExtra == "my_extra2") {
            Log.e(TAG,"[onMultiActionClicked] 用户点击通知栏按钮二")
        } else if (nActionExtra == "my_extra3") {
            Log.e(TAG,"[onMultiActionClicked] 用户点击通知栏按钮三")
        } else {
            Log.e(TAG,"[onMultiActionClicked] 用户点击通知栏按钮未定义")
        }
    }

    //在通知出现的时候回调
    override fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {
        // Nothing is shown or opened when a notification arrives; the extras check leads to no
        // action and the message is only logged.
        message.notificationExtras?.let {
            if (TextUtils.isNotEmpty(it)) {
            }
        }
        Log.e(TAG, "[onNotifyMessageArrived] $message")
    }

    override fun onNotifyMessageDismiss(context: Context, message: NotificationMessage) {
        Log.e(TAG, "[onNotifyMessageDismiss] $message")
    }

    /**
     * The registration ID is only logged; this class does not store it.
     */
    override fun onRegister(context: Context, registrationId: String) {
        Log.e(TAG, "[onRegister] $registrationId")
    }

    override fun onConnected(context: Context, isConnected: Boolean) {
        Log.e(TAG, "[onConnected] $isConnected")
    }

    override fun onCommandResult(context: Context, cmdMessage: CmdMessage) {
        Log.e(TAG, "[onCommandResult] $cmdMessage")
    }
    /**
     * Tag增删查改的操作会在此方法中回调结果。
     */
    override fun onTagOperatorResult(context: Context, jPushMessage: JPushMessage) {
        // Each of the four result callbacks below forwards to the TagAliasOperatorHelper singleton
        // before calling super, so the helper sees the result ahead of the SDK's default handling.
        TagAliasOperatorHelper.getInstance().onTagOperatorResult(context, jPushMessage)
        super.onTagOperatorResult(context, jPushMessage)
    }

    /**
     * 查询某个Tag与当前用户的绑定状态的操作会在此方法中回调结果。
     */
    override fun onCheckTagOperatorResult(context: Context, jPushMessage: JPushMessage) {
        TagAliasOperatorHelper.getInstance().onCheckTagOperatorResult(context, jPushMessage)
        super.onCheckTagOperatorResult(context, jPushMessage)
    }
    /**
     * alias相关的操作会在此方法中回调结果。
     */
    override fun onAliasOperatorResult(context: Context, jPushMessage: JPushMessage) {
        TagAliasOperatorHelper.getInstance().onAliasOperatorResult(context, jPushMessage)
        super.onAliasOperatorResult(context, jPushMessage)
    }

    /**
     * 设置手机号码回调
     */
    override fun onMobileNumberOperatorResult(context: Context, jPushMessage: JPushMessage) {
        TagAliasOperatorHelper.getInstance().onMobileNumberOperatorResult(context, jPushMessage)
        super.onMobileNumberOperatorResult(context, jPushMessage)
    }

    companion object {
        /**
         * Log tag shared by every callback in this receiver.
         */
        private const val TAG: String = "PushMessageReceiver"
    }
}
