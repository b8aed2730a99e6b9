package com.valmetia.gaochi.ui.video

import com.valmetia.gaochi.app.base.BaseFragment

/**
 * A fragment that sees Back before its activity: once started it registers with an activity
 * that is a BackHandledInterface. onBackPressed returns true when it used the press.
 */
abstract class BackHandledFragment : BaseFragment() {

    abstract fun onBackPressed(): Boolean

    /**
     * Registered on every start, so the most recently started fragment is the one that gets Back.
     */
    override fun onStart() {
        super.onStart()
        (activity as? BackHandledInterface)?.setSelectedFragment(this)
    }
}
