package com.valmetia.gaochi.ui.video

/**
 * An activity that lets its foreground fragment see Back first.
 */
interface BackHandledInterface {
    /**
     * Called from BackHandledFragment.onStart; the last call names the fragment that sees Back
     * first.
     */
    fun setSelectedFragment(selectedFragment: BackHandledFragment)
}
