/*
 * Invisible full-screen activity that runs a gesture or face check for a protection request. It
 * reports the outcome to SPUniqueIDProtection.onProtectResult under the request ID taken from the
 * intent. onCreate reads the ID and flag bits and requests permissions, and the first onResume
 * picks which check to show. Each outcome goes through back(), which stores a result flag and code
 * and then calls onBackPressed, the single place where the result is reported.
 */
package com.garvira.sportal.secid.uniq;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.garvira.sportal.sdk.gesture.SPBiometrics;
import com.garvira.sportal.sdk.gesture.SPGestureHolder;

import java.util.ArrayList;
import java.util.List;

public class SPUniqueIDPassActvity extends Activity implements SPGestureHolder.OnSPGestureCallback {
	public final static String KEY_AUTHREQ_ID		= "uniqueid.authreq.id";
	public final static String KEY_AUTHREQ_FLAGS	= "uniqueid.authreq.falgs";

	private List<String>	protections				= new ArrayList<String>();
	private long			mReqID					= 0;
	private int				mAuthFlags				= 0;
	private int				mResultFlag				= 0;
	/**
	 * These defaults, flag 0 and code 4, are what gets reported if the user presses back before
	 * any check finishes.
	 */
	private int				mResultCode				= 4;
	
	private View			mRootView				= null;
	private boolean			mPromptStarted			= false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window window = getWindow();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		mRootView = new View(this);
		setContentView(mRootView);
		
		mReqID		= getIntent().getLongExtra(KEY_AUTHREQ_ID, 0);
		mAuthFlags	= getIntent().getIntExtra(KEY_AUTHREQ_FLAGS, 0);
		
		SPUniqueID.requestPermissions(this, 1);	
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void applyThemeL() {
		Window window = this.getWindow();
		// 选择支持透明的状态栏（导航栏）
		window.setStatusBarColor(Color.TRANSPARENT);
		// 透明导航栏
		window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		// 透明状态栏
		window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The prompt starts only on the first resume; later resumes, such as returning from the
		// gesture or face screen, do nothing.
		if (mPromptStarted) {
			return;
		}
		mPromptStarted = true;

		// auth flag bit 1: gesture, bit 2: face ID
		boolean	gestureRequired = 1 == (mAuthFlags & 1);
		boolean	faceRequired = SPBiometrics.isFaceIDValidated() &&
				2 == (mAuthFlags & 2);
		
		if (gestureRequired) {
			SPGestureHolder.build(this, true, true,
					mReqID, this).popup(this);
			
		} else if (faceRequired) {
			SPBiometrics.startFaceID(this, mReqID);
			
		} else {
			back(mAuthFlags, 3);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		SPUniqueIDProtection.onProtectResult(mReqID, mResultFlag, mResultCode);
	}
	
	@Override
	public void OnGestureClose(int errcode) {
		// Gesture close codes map to result codes 1→2, 2→3 and 3→5, with anything else becoming 4.
		// All of them are reported with flag 1.
		if (1 == errcode) {
			back(1, 2);
			
		} else if (2 == errcode) {
			back(1, 3);
			
		} else if (3 == errcode) {
			back(1, 5);
			
		} else {
			back(1, 4);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 36031 is treated as the face result: RESULT_OK (-1) gives code 2 and
		// anything else gives 3. If SPBiometrics.hasFaceID is false, the code is 4.
		if (36031 == requestCode) {
			if (SPBiometrics.hasFaceID) {
				back(2, (-1 == resultCode) ? 2 : 3);
			} else {
				back(2, 4);
			}

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * The values must be stored before onBackPressed, because that method reads them to report the
	 * result. finish then closes the activity.
	 */
	private void back(int resultFlag, int resultCode) {
		mResultFlag = resultFlag;
		mResultCode = resultCode;
		onBackPressed();
		finish();
	}
}
