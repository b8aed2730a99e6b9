/*
 * Handles callback exceptions by ignoring them, so nothing is rethrown or recorded.
 */
package com.calvoto.kromise.impl

import com.calvoto.kromise.CallbackExceptionHandler
import com.calvoto.kromise.CallbackType

public class DefaultCallbackExceptionHandler : CallbackExceptionHandler {

    override fun handleException(callbackType: CallbackType, e: Exception) {
        // do nothing
    }

}
