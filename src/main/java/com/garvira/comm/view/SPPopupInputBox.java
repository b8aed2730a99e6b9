/*
 * Shows a dialog holding a text field, plus a checkbox when checkbox text is given, with confirm
 * and cancel buttons. The layout is built in code and passed to build(). On close, the callback
 * gets the typed text only for confirm, along with the checkbox state.
 */
package com.garvira.comm.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garvira.comm.utils.SPViewUtil;

/**
 * 输入框
 */
public class SPPopupInputBox extends SPPopup {
    public interface SPInputBoxCallback {
        void OnInputBoxText(String text, boolean checked);
    }

    private SPInputBoxCallback mCallback;
    private EditText mEditText;
    private LinearLayout mRootView;
    private CheckBox mCheckBox;
    
    protected SPPopupInputBox(SPInputBoxCallback callback) {
        super(null);
        mCallback = callback;
    }

    public static SPPopupInputBox inputBox(Context context, CharSequence title, CharSequence checkBoxText,
            SPInputBoxCallback callback) {
        // Short form: plain text input with no hint or starting text, so the hint falls back to
        // the title.
        return inputBox(context, title, InputType.TYPE_CLASS_TEXT, checkBoxText, null, null, callback);
    }

    public static SPPopupInputBox inputBox(Context context, CharSequence title, int inputType, CharSequence checkBoxText,
            CharSequence hint, CharSequence text, SPInputBoxCallback callback) {
        SPPopupInputBox pop = new SPPopupInputBox(callback);

        pop.mRootView = new LinearLayout(context);
        // Sizes are converted from dp through SPViewUtil.dp2px: 16 dp padding and 240 dp wide
        // children.
        int padding = (int) SPViewUtil.dp2px(context, 16f);
        pop.mRootView.setPadding(padding, padding, padding, padding);
        pop.mRootView.setOrientation(LinearLayout.VERTICAL);
        pop.mRootView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        pop.mEditText = new EditText(context);
        pop.mEditText.setInputType(inputType);
        pop.mEditText.setHint((hint == null) ? title : hint);
        pop.mEditText.setText((text == null) ? "" : text);
        pop.mRootView.addView(pop.mEditText, new LinearLayout.LayoutParams((int) SPViewUtil.dp2px(context, 240.0f), LinearLayout.LayoutParams.WRAP_CONTENT));

        // The checkbox is created even when it isn't added, so onClosePopup can always read it; if
        // it isn't shown, it stays unchecked and reports false.
        pop.mCheckBox = new CheckBox(context);
        if (!TextUtils.isEmpty(checkBoxText)) {
            pop.mCheckBox.setText(checkBoxText);
            pop.mRootView.addView(pop.mCheckBox, new LinearLayout.LayoutParams((int) SPViewUtil.dp2px(context, 240.0f), LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        pop.build(context, title, null, pop.mRootView, "确定", "取消", null);
        pop.mDialog.show();

        return pop;
    }

    @Override
    protected void onClosePopup(int which) {
        String text = null;
        // Cancel yields null text, which tells it apart from confirming an empty field, which
        // yields an empty string.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            text = mEditText.getText().toString();
        }
        if (mCallback != null) {
            mCallback.OnInputBoxText(text, mCheckBox.isChecked());
        }
    }
}
