package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.sdk.SPVPNClient;

/**
 * Opened from the system VPN settings (the tunnel's configure intent): shows the tunnel status.
 */
public class SPNCConfigActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView status = new TextView(this);
        status.setText(SPJSONUtil.toString(SPVPNClient.getTunnelStatus().toJSON()));
        setContentView(status);
    }
}
