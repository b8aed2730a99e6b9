package com.valmetia.gaochi.app;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.common.widget.loadsir.core.LoadSir;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mmkv.MMKV;
import com.valmetia.gaochi.model.CrashHandler;
import com.valmetia.gaochi.model.GlobalConfig;
import com.valmetia.gaochi.receiver.NetWorkMonitorManager;
import com.valmetia.gaochi.ui.video.CallActivity;
import com.valmetia.gaochi.widget.state.EmptyCallback;
import com.valmetia.gaochi.widget.state.EmptyMessageCallback;
import com.valmetia.gaochi.widget.state.ErrorCallback;
import com.valmetia.gaochi.widget.state.LoadingCallback;
import com.valmetia.gaochi.widget.state.TimeoutCallback;
import com.valvirex.sdk.otf.NemoSDK;

import cn.jpush.android.api.JPushInterface;

/**
 * The app's process start: sets up what the screens and models read before any of them runs.
 */
public class GaoChiApplication extends Application {

    /**
     * Posts to the main thread.
     */
    public static Handler handle;

    /**
     * Null until onCreate has run.
     */
    public static Handler getHandle() {
        return handle;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalConfig.INSTANCE.setApplication(this);
        // Main looper, so posted work runs on the UI thread.
        handle = new Handler(Looper.getMainLooper());
        // before the first DataProvider read (UserLiveData, the token interceptor)
        MMKV.initialize(this);
        // Set up here, before any screen starts.
        NetWorkMonitorManager.Companion.init(this);
        // every Loading value of LoadingConvert maps to one of these
        LoadSir.beginBuilder()
                .addCallback(new LoadingCallback())
                .addCallback(new ErrorCallback())
                .addCallback(new EmptyCallback())
                .addCallback(new TimeoutCallback())
                .addCallback(new EmptyMessageCallback())
                .commit();
        // Push set up at process start.
        JPushInterface.init(this);
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
        strategy.setCrashHandleCallback(new CrashHandler());
        // The strategy carrying CrashHandler is built before initCrashReport, which takes it.
        CrashReport.initCrashReport(this, strategy);
        NemoSDK.getInstance().init(this, CallActivity.class);
    }
}
