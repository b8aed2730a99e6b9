/*
 * Stand-in for the JPush SDK's JCommonService (see cn.jpush.android.api.JPushInterface): the
 * service the app extends so the SDK has a process to run in; the stand-in needs none, so it
 * binds nothing.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
