package com.calvoto.kromise

/** Which kind of callback threw, as told to a [CallbackExceptionHandler]. */
enum class CallbackType {
    /**
     * DONE for then callbacks, FAIL for fail callbacks.
     */
    DONE_CALLBACK, FAIL_CALLBACK
}
