/*
 * Logs the results of JPush tag, alias and mobile-number operations. Each public callback passes
 * its action name and the matching JPushMessage field to record. record logs at info level when
 * errorCode is 0 and at error level otherwise, always with the sequence number. The one shared
 * instance is reached through getInstance.
 */
package com.valmetia.gaochi.model

import android.content.Context
import android.util.Log
import cn.jpush.android.api.JPushMessage

/**
 * 处理极光推送 tag、alias、手机号操作的回调结果: each result is written to the log, success or the
 * error code with what was asked.
 */
class TagAliasOperatorHelper private constructor() {

    fun onTagOperatorResult(context: Context, jPushMessage: JPushMessage) =
        record("tag", jPushMessage, "tags=${jPushMessage.tags}")

    fun onCheckTagOperatorResult(context: Context, jPushMessage: JPushMessage) =
        record("check tag", jPushMessage, "tags=${jPushMessage.tags}")

    fun onAliasOperatorResult(context: Context, jPushMessage: JPushMessage) =
        record("alias", jPushMessage, "alias=${jPushMessage.alias}")

    fun onMobileNumberOperatorResult(context: Context, jPushMessage: JPushMessage) =
        record("mobile number", jPushMessage, "mobileNumber=${jPushMessage.mobileNumber}")

    private fun record(action: String, message: JPushMessage, what: String) {
        if (message.errorCode == 0) {
            Log.i(TAG, "$action success: sequence=${message.sequence} $what")
        } else {
            Log.e(TAG, "$action failed: sequence=${message.sequence} errorCode=${message.errorCode} $what")
        }
    }

    companion object {
        private const val TAG = "TagAliasOperatorHelper"
        /**
         * by lazy builds the helper on the first getInstance call. Its default lock means
         * concurrent first calls still share a single instance.
         */
        private val helper by lazy { TagAliasOperatorHelper() }

        fun getInstance() = helper
    }
}
