package com.calvoto.kromise

/** Receives the exceptions thrown by then/fail callbacks, so they don't reach the settling thread. */
interface CallbackExceptionHandler {

    /**
     * Runs on the thread that ran the callback. The remaining callbacks still run after it
     * returns.
     */
    fun handleException(callbackType: CallbackType, e: Exception)
}
