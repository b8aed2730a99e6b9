/*
 * Preference-backed configuration that reports "SOFT" as its engine type and runs an empty init
 * step after storage is set up.
 */
package com.valvirex.sdk.module.config;

import android.content.Context;

public class SoftConfig extends PreferenceConfig {

    public SoftConfig(Context context, String callNumber) {
        super(context, callNumber);
        init();
    }

    private void init() {
    }

    @Override
    public String getEngineType() {
        return "SOFT";
    }
}
