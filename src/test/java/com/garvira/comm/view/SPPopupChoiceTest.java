/*
 * Runs SPPopupChoice's single-choice list and SPPopupInputBox's text box inside a Robolectric
 * activity and checks that each answer reaches its callback. The choice test taps a list item,
 * then expects that item's text in the callback and the dialog closed. The input test types into
 * the box's field and presses the positive button.
 */
package com.garvira.comm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The popups' own dialog is the one on screen, so dialog(), setTitle and setMessage reach it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SPPopupChoiceTest {
    /**
     * JUnit makes a new test instance per test, so each test hosts its popup in a fresh activity
     * that has been taken through setup.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aChoiceIsMadeInThePopupsOwnDialog() {
        List<CharSequence> chosen = new ArrayList<>();
        SPPopupChoice popup = SPPopupChoice.singleChoice(activity, "指定认证服务器",
                new CharSequence[]{"本地认证", "LDAP"}, 0, (index, text) -> chosen.add(text));
        assertSame(ShadowDialog.getLatestDialog(), popup.dialog());
        assertTrue(popup.dialog().isShowing());
        // The tap goes through the dialog's shadow onto the list's second entry, so the callback
        // should get LDAP and not the preselected first entry.
        shadowOf(popup.dialog()).clickOnItem(1);
        assertEquals("[LDAP]", chosen.toString());
        assertFalse(popup.dialog().isShowing());
    }

    @Test
    public void anInputBoxIsAnsweredInThePopupsOwnDialog() {
        List<String> answers = new ArrayList<>();
        SPPopupInputBox box = SPPopupInputBox.inputBox(activity, "请输入TF卡PIN码", null, (text, checked) -> answers.add(text));
        assertSame(ShadowDialog.getLatestDialog(), box.dialog());
        // The field is found by position: the custom view's first child is a group whose first
        // child is the EditText, so reordering the box's layout breaks this lookup.
        ViewGroup field = (ViewGroup) ((ViewGroup) box.dialog().findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) field.getChildAt(0)).setText("1234");
        box.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The answer is read only after the main looper has run any tasks the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1234]", answers.toString());
    }
}
