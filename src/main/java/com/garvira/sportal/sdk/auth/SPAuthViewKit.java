package com.garvira.sportal.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;

import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.view.SPPopupInputBox;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.jni.SPLibBridge;

/**
 * The dialogs of the login screens.
 */
public class SPAuthViewKit {

    public static void showMsgBox(Context context, String title, String msg) {
        SPPopupMsgBox.popup(context, title, msg);
    }

    /**
     * Asks for the PIN of the TF card (the hardware key holding the SM2 certificate), opens the
     * card with it and hands the PIN to onVerified; a failure is shown instead.
     */
    public static void verifySdcardPin(final Activity activity, String pin, final String cipher, final String container, final String app,
                                       final SPRunnable<String> onVerified) {
        SPPopupInputBox.inputBox(activity, "请输入TF卡PIN码", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                null, null, pin, new SPPopupInputBox.SPInputBoxCallback() {
                    @Override
                    public void OnInputBoxText(final String text, boolean checked) {
                        new Thread() {
                            @Override
                            public void run() {
                                final SPMsgRspEmpty rsp = SPLibBridge.setSSLSMX(cipher, container, app, text);
                                SPIntentUtil.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (rsp.errcode == 0) {
                                            onVerified.setUserObject(text);
                                            onVerified.run();
                                        } else {
                                            showMsgBox(activity, "提示", "TF卡PIN码验证失败: " + rsp.errmsg);
                                        }
                                    }
                                }, 0);
                            }
                        }.start();
                    }
                });
    }
}
