package com.garvira.sportal.sdk.gesture;

import static com.garvira.sportal.sdk.gesture.GestureTestSupport.draw;
import static com.garvira.sportal.sdk.gesture.GestureTestSupport.pad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvira.comm.app.SPApplication;
import com.garvira.sportal.sdk.app.SPGestureActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SPGestureControlTest {

    @Test
    public void gestureIsSetThenVerifiedAndAWrongOneRefused() {
        SPApplication.spInitApp(RuntimeEnvironment.getApplication());
        Activity host = Robolectric.setupActivity(Activity.class);
        SPGestureControl.configGesture(host);
        ActivityController<SPGestureActivity> setting = Robolectric.buildActivity(SPGestureActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        ViewGroup column = (ViewGroup) ((ViewGroup) setting.get().findViewById(android.R.id.content)).getChildAt(0);
        TextView prompt = (TextView) column.getChildAt(0);
        draw(pad(column), "123");
        assertEquals("至少连接4个点，请重试", prompt.getText().toString());
        draw(pad(column), "1235");
        draw(pad(column), "1235");
        assertTrue(setting.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setting.get()).getResultCode());

        List<Integer> closed = new ArrayList<>();
        SPGestureControl.startVerify(host, 7, 60, true, closed::add);
        ViewGroup check = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        draw(pad(check), "1236");
        assertEquals("手势密码错误，还可以再试4次", ((TextView) check.getChildAt(0)).getText().toString());
        assertTrue(closed.isEmpty() && SPGestureControl.isPopuping());
        draw(pad(check), "1235");
        assertEquals(List.of(SPGestureHolder.CLOSE_VERIFIED), closed);
        assertFalse(SPGestureControl.isPopuping());
    }
}
