package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.garvira.comm.utils.SPViewUtil;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.sportal.entry.SPUserDataInfo;

/**
 * What the login screens share: the banner, and handing a finished login back to the caller
 * (the result holds the credentials as vpn_username / vpn_password).
 */
public class SPLoginBaseActivity extends Activity {

    /** The banner spans the width in portrait; in landscape it leaves the room to the form. */
    protected void optimizeBannerView(View root, ImageView banner) {
        banner.setAdjustViewBounds(true);
        banner.setVisibility(SPViewUtil.isLandscape(this) ? View.GONE : View.VISIBLE);
    }

    /** The gateway publishes a newer package of this app: the user is told, then the login goes on. */
    protected void updateAppSelf(final SPUserDataInfo userData, final Bundle credentials, final Runnable done) {
        SPPopupMsgBox.msgbox(this, "发现新版本", "网关上发布了本应用的新版本，请更新后使用。", new SPPopupClosedListener() {
            @Override
            public void onDismissPositive(DialogInterface dialog) {
                commitLogin(userData, credentials, done);
            }
        }, "确定", null, null);
    }

    /** Applies the app policy of the session (its notification) and returns the login to the caller. */
    protected void commitLogin(SPUserDataInfo userData, Bundle credentials, Runnable done) {
        SPNotifyManager.showNotification(this, userData.policy.pkgappNotifyEnable);
        setResult(RESULT_OK, new Intent().putExtras(credentials));
        if (done != null) {
            done.run();
        }
        finish();
    }
}
