/*
 * Hosts the dial screen as a fragment in content_frame, keeps the display awake, and titles the
 * page "加入会议" or "创建会议" from the "dial_mode" extra. Incoming calls arrive as Intent extras
 * ("isIncomingCall", "callIndex", "callerName", "callerNumber"). They are read both when the view
 * is first set up and in onNewIntent, which covers the case where the running activity is reused.
 * Either path opens a dialog whose buttons answer or reject the call through NemoSDK. For back
 * presses, the fragment registered through setSelectedFragment is asked first, before the fragment
 * back stack or the activity's default handling.
 */
package com.valmetia.gaochi.ui.video

import android.app.AlertDialog
import android.content.Intent
import android.log.L
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import android.view.WindowManager
import com.valvirex.sdk.otf.NemoSDK
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.app.base.FragmentFactory
import com.valmetia.gaochi.ui.backTitle
import com.valmetia.gaochi.utils.SoftKeyboardUtil

class CallActivity : BaseActivity() ,BackHandledInterface {
    /**
     * 被选中的fragment（即正在前台显示的fragment）
     */
    private var mBackHandedFragment: BackHandledFragment? = null
    /**
     * Created on first access in onInitView; that single instance is used by both transactions and
     * receives the dial_mode argument.
     */
    private val mDialFragment: DialFragment by lazy {
        FragmentFactory.newInstance(DialFragment::class.java)
    }

    override fun getLayoutId() = R.layout.activity_business

    override fun onInitView() {
        super.onInitView()
        // FLAG_KEEP_SCREEN_ON stops the display from sleeping for as long as this window is
        // visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        supportFragmentManager.beginTransaction()
            .add(R.id.content_frame, mDialFragment)
            .commitAllowingStateLoss()

        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        fragmentTransaction.replace(R.id.content_frame, mDialFragment)
        // Once this commit runs, backStackEntryCount is 1, so onBackPressed pops this entry
        // instead of falling through to super.onBackPressed.
        fragmentTransaction.addToBackStack("tag")
        fragmentTransaction.commit()

        // Defaults to 0 when the extra is absent; only 1 gives the join title, and 0, 2 or any
        // other value gives the create title.
        val type = intent.getIntExtra("dial_mode", 0)
        Log.i(TAG, "type: $type")
        if (type == 1) {
            backTitle("加入会议")
        } else {
            backTitle("创建会议")
        }

        // The safe call skips the put when the fragment has no arguments bundle, so the mode is
        // then not passed on.
        mDialFragment.arguments?.putInt("dial_mode", type)

        val isIncomingCall = intent.getBooleanExtra("isIncomingCall", false)
        if (isIncomingCall) {
            // -1 is used when no index was sent, and it is passed unchanged to answerCall.
            val callIndex = intent.getIntExtra("callIndex", -1)
            val callerName = intent.getStringExtra("callerName")
            val callerNumber = intent.getStringExtra("callerNumber")
            Log.i(TAG, "showIncomingCallDialog=" + callIndex)
            showIncomingCallDialog(callIndex, callerNumber, callerName)
        }
    }

    /**
     * Reads the extras from the delivered intent parameter; the title and dial mode set in
     * onInitView are left as they were.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val isIncomingCall = intent.getBooleanExtra("isIncomingCall", false)
        if (isIncomingCall) {
            val callIndex = intent.getIntExtra("callIndex", -1)
            val callerName = intent.getStringExtra("callerName")
            val callerNumber = intent.getStringExtra("callerNumber")
            showIncomingCallDialog(callIndex, callerNumber, callerName)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)

        Log.i(TAG, "onSaveInstanceState")
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        Log.i(TAG, "onRestoreInstanceState")
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy====")
        super.onDestroy()
    }

    /**
     * The negative button answers (answerCall with true) and the positive button rejects (false).
     * Each button then dismisses the dialog. A null name or number is concatenated into the
     * message as the text "null".
     */
    private fun showIncomingCallDialog(callIndex: Int, callerNumber: String?, callerName: String?) {
        AlertDialog.Builder(this)
            .setTitle("来电")
            .setMessage("呼叫人: " + callerName + "\n" + "来电号码： " + callerNumber)
            .setNegativeButton("接听") { dialog, which ->
                NemoSDK.getInstance().answerCall(callIndex, true)
                dialog.dismiss()
            }
            .setPositiveButton("拒绝") { dialog, which ->
                NemoSDK.getInstance().answerCall(callIndex, false)
                dialog.dismiss()
            }
            .show()
    }

    /**
     * The stored fragment gets the first chance to handle each back press.
     */
    override fun setSelectedFragment(selectedFragment: BackHandledFragment) {
        this.mBackHandedFragment = selectedFragment
    }

    override fun onBackPressed() {
        L.i(TAG, "onBackPressed==")
        // If the fragment returns true, the press is consumed and the method returns; otherwise
        // one back-stack entry is popped, or the default handling runs when the stack is empty.
        if (mBackHandedFragment == null || !mBackHandedFragment!!.onBackPressed()) {
            if (supportFragmentManager.backStackEntryCount == 0) {
                super.onBackPressed()
            } else {
                supportFragmentManager.popBackStack()
            }
        } else return
        // Runs unless the fragment consumed the press, so a back press the fragment leaves ends
        // this activity.
        SoftKeyboardUtil.hideSoftKeyboard(this)
        finish()
    }
    companion object {
        private const val TAG = "CallActivity"
    }
}
