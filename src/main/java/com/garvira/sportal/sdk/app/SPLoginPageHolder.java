/*
 * Base for the login pages. inflate stores the activity and auth model, resolves the layout named
 * by layoutResName, inflates it, lets the subclass bind its controls in onInflatedView and then
 * focuses the root; findSubView works only after mRootView is set there. onActivityResult handles
 * request code 36024 by writing the returned token into mSecIDTokenText, filling mSecIDUnameText
 * if it is empty and optionally auto-submitting. Any other code returns false for the subclass to
 * handle, and the model callbacks default to no-ops.
 */
package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.sdk.auth.SPAuthModel;
import com.garvira.sportal.sdk.auth.SPAuthViewKit;

public abstract class SPLoginPageHolder implements View.OnClickListener, SPAuthModel.OnAuthModelCallback {
    protected Activity mActivity;
    protected View mRootView;
    protected SPAuthModel mAuthModel;
    protected Button mSubmitBtn;
    /**
     * Set by subclasses in onInflatedView; the token handler writes into it.
     */
    protected EditText mSecIDTokenText;
    /**
     * Optional; when it is null the token handler leaves the username alone.
     */
    protected EditText mSecIDUnameText;

    public View inflate(Activity activity, SPAuthModel model) {
        mActivity = activity;
        mAuthModel = model;
        int resid = SPResourseKit.getResId(activity, "layout", layoutResName(activity));
        mRootView = View.inflate(mActivity, resid, null);
        // mActivity, mAuthModel and mRootView are assigned before this call because the subclass's
        // binding uses them.
        onInflatedView();
        mRootView.requestFocus();
        return mRootView;
    }

    public View rootView() {
        return mRootView;
    }

    abstract protected void onInflatedView();

    abstract protected String layoutResName(Context context);

    @SuppressWarnings("unchecked")
    protected <T extends View> T findSubView(String resid) {
        return (T) SPResourseKit.findViewByName(mRootView, resid);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 36024) {
            if (resultCode == Activity.RESULT_OK) {
                int errcode = data.getIntExtra("secid_errcode", 0);
                if (errcode == 0) {
                    String token = data.getStringExtra("totp_token");
                    // With sub_token > 0 the token is appended to the typed text, so password abc
                    // plus token 123456 gives abc123456; otherwise the token replaces the field.
                    if (mAuthModel.currentAuthServer().sub_token > 0) {
                        mSecIDTokenText.append(token);
                    } else {
                        mSecIDTokenText.setText(token);
                    }
                    // A username from the result is used only when the field is empty, so a typed
                    // name is kept.
                    if (mSecIDUnameText != null && mSecIDUnameText.getEditableText().toString().length() < 1) {
                        mSecIDUnameText.setText(SPStringUtil.opt(data.getStringExtra("secid_username")));
                    }

                    // Auto-login submits 50 ms later through the subclass's onClick.
                    if (mAuthModel.pkgconfig.auth_autologin || mAuthModel.record.auto_login) {
                        SPIntentUtil.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                onClick(mSubmitBtn);
                            }
                        }, 50);
                    }
                } else {
                    SPAuthViewKit.showMsgBox(mActivity, "提示", "获取360ID安全口令失败: " + data.getStringExtra("secid_errmsg"));
                }
            } else {
                SPAuthViewKit.showMsgBox(mActivity, "提示", "获取360ID安全口令失败");
            }
            return true;
        } else {
            return false;
        }
    }

    public void setBusy(boolean actived) {
        // mSubmitBtn is null until a subclass binds it, hence the check.
        if (mSubmitBtn != null)
            mSubmitBtn.setEnabled(!actived);
    }

    @Override
    public void onAuthModelStageChanged(SPAuthModel mode, int index) {
    }

    @Override
    public void onAuthModelAuthChanged(SPAuthModel mode, SPAuthServerInfo info) {
    }

    @Override
    public void onAuthModelError(SPAuthModel mode, int errcode, String errmsg) {
    }

    @Override
    public void onAuthModelBusy(SPAuthModel mode, boolean actived, String text) {
    }

    abstract public void setPageActived(boolean actived);

    abstract public int index();

    @Override
    abstract public void onClick(View v);
}
