/*
 * Declares an empty singleton object with no members or state.
 */
package com.valmetia.gaochi.model.manager

object UserManager
