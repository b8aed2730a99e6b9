/*
 * String constants naming the logout, relogin and refresh-finish actions.
 */
package com.valmetia.gaochi.model

object Actions {
    const val LOGOUT = "logout"
    const val RELOGIN = "relogin"
    const val REFRESH_FINISH = "refresh_finish"
}
