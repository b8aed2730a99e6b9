/*
 * Stores SDK configuration in a private SharedPreferences file named "_config": each getter reads
 * one key with a default, and each setter writes it through an editor and apply(). Structured
 * values such as the server and user configs are kept as JSON strings through JsonUtil and rebuilt
 * on read. A few values are not stored at all. The input sample rate, hardware acceleration flag
 * and engine type are fixed, and the output sample rate is asked of the platform AudioManager.
 */
package com.valvirex.sdk.module.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaRecorder.AudioSource;
import android.text.TextUtils;

import com.valvirex.sdk.module.rest.model.ServerConfig;
import com.valvirex.sdk.module.rest.model.UserConfig;
import com.valvirex.util.JsonUtil;

public abstract class PreferenceConfig implements ConfigStore {

    /**
     * Kept for subclasses and for getOutputSampleRate, which reaches the audio service through it.
     */
    final protected Context context;
    private final SharedPreferences preferences;

    public PreferenceConfig(Context context, String callNumber) {
        this.context = context;
        // Every instance opens the same "_config" file, so values written through one instance are
        // read back by any other in the process.
        this.preferences = context.getSharedPreferences("_config", Context.MODE_PRIVATE);
    }

    public String getStringPref(String key, String def) {
        return preferences.getString(key, def);
    }

    public void putStringPref(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after this call already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public int getIntPref(String key, int def) {
        // Returns def when the key is absent; the frame-rate and audio-source getters get their
        // defaults this way.
        return preferences.getInt(key, def);
    }

    public void putIntPref(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putLongPref(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public boolean getBooleanPref(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    @Override
    public void setCallNumber(String callNumber) {
        preferences.edit().putString("callNumber", callNumber).apply();
    }

    @Override
    public String getCallNumber() {
        return preferences.getString("callNumber", "");
    }

    @Override
    public String getDeviceNumber() {
        // Identifiers that were never stored read back as an empty string rather than null.
        return preferences.getString("deviceNumber", "");
    }

    @Override
    public ServerConfig getServerConfig() {
        // The config is held as a JSON string; an absent key or an empty stored string skips
        // parsing and yields null.
        String serverConfigJson = preferences.getString("ServerConfig", "");
        if (!TextUtils.isEmpty(serverConfigJson)) {
            try {
                return JsonUtil.toObject(serverConfigJson, ServerConfig.class);
            } catch (Exception ignore) {
                // A parse failure is printed and swallowed, so callers see null both for a missing
                // config and for an unreadable one.
                ignore.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void setServerConfig(ServerConfig serverConfig) {
        preferences.edit().putString("ServerConfig", JsonUtil.toJson(serverConfig)).apply();
    }

    @Override
    public void setExtId(String extId) {
        preferences.edit().putString("extId", extId).apply();
    }

    @Override
    public void setExternalId(String externalId) {
        preferences.edit().putString("externalId", externalId).apply();
    }

    @Override
    public void setDeviceNumber(String deviceNumber) {
        preferences.edit().putString("deviceNumber", deviceNumber).apply();
    }

    @Override
    public String getSecurity() {
        return preferences.getString("security", "");
    }

    @Override
    public void setSecurity(String value) {
        putStringPref("security", value);
    }

    @Override
    public long getDeviceId() {
        // Numeric ids read as 0 until a value has been stored.
        return preferences.getLong("deviceId", 0);
    }

    @Override
    public void setDeviceId(long deviceId) {
        putLongPref("deviceId", deviceId);
    }

    @Override
    public void setDeviceUri(String uri) {
        putStringPref("deviceUri", uri);
    }

    @Override
    public String getDeviceUri() {
        return preferences.getString("deviceUri", "");
    }

    @Override
    public long getAdminId() {
        return preferences.getLong("adminId", 0);
    }

    @Override
    public String getDeviceDisplayName() {
        return preferences.getString("deviceDisplayName", "");
    }

    @Override
    public long getUserId() {
        return preferences.getLong("userId", 0);
    }

    @Override
    public void setUserId(long userId) {
        putLongPref("userId", userId);
    }

    @Override
    public void setDeviceDisplayName(String deviceDisplayName) {
        putStringPref("deviceDisplayName", deviceDisplayName);
    }

    @Override
    public void setRxFrameRate(int rxFrameRate) {
        preferences.edit().putInt("RxFrameRate", rxFrameRate).apply();
    }

    @Override
    public int getRxFrameRate() {
        // Defaults to 30 when unset; the resolution getters fall back to the "1280_720" string in
        // the same way.
        return getIntPref("RxFrameRate", 30);
    }

    @Override
    public void setRxResolution(String rxResolution) {
        preferences.edit().putString("RxResolution", rxResolution).apply();
    }

    @Override
    public String getRxResolution() {
        return getStringPref("RxResolution", "1280_720");
    }

    @Override
    public void setTxFrameRate(int txFrameRate) {
        preferences.edit().putInt("TxFrameRate", txFrameRate).apply();
    }

    @Override
    public int getTxFrameRate() {
        return getIntPref("TxFrameRate", 30);
    }

    @Override
    public void setTxResolution(String txResolution) {
        preferences.edit().putString("TxResolution", txResolution).apply();
    }

    @Override
    public String getTxResolution() {
        return getStringPref("TxResolution", "1280_720");
    }

    @Override
    public boolean isEnableIce() {
        // Feature switches read as enabled until a false value is stored under their key; this
        // class has no setters for them.
        return getBooleanPref("enableIce", true);
    }

    @Override
    public boolean isEnableMulti720P() {
        // Reads the key "enableMulit720P" exactly as spelled, so any writer must use the same
        // spelling.
        return getBooleanPref("enableMulit720P", true);
    }

    @Override
    public boolean isEnableOpus() {
        return getBooleanPref("enableOpus", true);
    }

    @Override
    public void setUserConfig(UserConfig userConfig) {
        putStringPref("UserConfig", JsonUtil.toJson(userConfig));
    }

    @Override
    public UserConfig getUserConfig() {
        return JsonUtil.toObject(getStringPref("UserConfig", ""), UserConfig.class);
    }

    @Override
    public boolean isHardwareAccelerated() {
        // Fixed to false; no preference key backs it.
        return false;
    }

    @Override
    public boolean isEnableCustomLayout() {
        return getBooleanPref("enableCustomLayout", true);
    }

    @Override
    public int getAudioSource() {
        // Falls back to AudioSource.VOICE_COMMUNICATION, the platform's capture preset for voice
        // calls, until a source is stored.
        return getIntPref("audioSource", AudioSource.VOICE_COMMUNICATION);
    }

    @Override
    public void setAudioSource(int audioSource) {
        putIntPref("audioSource", audioSource);
    }

    @Override
    public String getSigVersion() {
        return getStringPref("SigVersion", "");
    }

    @Override
    public void setSigVersion(String sigVersion) {
        putStringPref("SigVersion", sigVersion);
    }

    @Override
    public int getSampleRate() {
        // The capture sample rate is fixed at 16000 Hz and cannot be changed through preferences.
        return 16000;
    }

    @Override
    public int getOutputSampleRate() {
        // Starts from 48000 Hz and keeps it when the context, the AudioManager or its
        // output-sample-rate property is missing or empty.
        int outputSampleRate = 48000;
        if (context != null) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // The property is a decimal string; for example "44100" replaces the default and
                // 44100 is returned.
                String sampleRateStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                if (!TextUtils.isEmpty(sampleRateStr)) {
                    outputSampleRate = Integer.parseInt(sampleRateStr);
                }
            }
        }
        return outputSampleRate;
    }

    @Override
    public void setVideoMaxResolutionTx(String maxTx) {
        preferences.edit().putString("videoMaxResolutionTx", maxTx).apply();
    }

    @Override
    public String getVideoMaxResolutionTx() {
        // Uses the same "1280_720" default as the Tx and Rx resolutions.
        return getStringPref("videoMaxResolutionTx", "1280_720");
    }

    @Override
    public String getEngineType() {
        // Returns "SOFT" here; subclasses may override it.
        return "SOFT";
    }

}
