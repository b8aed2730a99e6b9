package com.calvoto.kromise.impl

import com.calvoto.kromise.CallbackExceptionHandler
import com.calvoto.kromise.CallbackType
import com.calvoto.kromise.Kromise

/**
 * The settling side of a [Kromise]: resolve or reject once; later calls are ignored.
 * Callbacks added before settling run on the settling thread, in the order added; those added
 * after run at once on the caller's thread. A callback's exception goes to the handler.
 */
open class DeferredObject<D, F> : Kromise<D, F>() {

    /**
     * Both lists are guarded by this and emptied when the promise settles.
     */
    private val doneCallbacks = ArrayList<(D) -> Unit>()
    private val failCallbacks = ArrayList<(F) -> Unit>()
    /**
     * state and value are written only in settle, under the lock, and only once.
     */
    private var state = PENDING
    private var value: Any? = null
    private val exceptionHandler: CallbackExceptionHandler = DefaultCallbackExceptionHandler()

    fun resolve(resolve: D): DeferredObject<D, F> {
        // Null means the promise has already settled. A second resolve or reject does nothing and
        // runs no callbacks.
        val callbacks = settle(RESOLVED, resolve) ?: return this
        @Suppress("UNCHECKED_CAST")
        callbacks.forEach { runCallback(CallbackType.DONE_CALLBACK) { (it as (D) -> Unit)(resolve) } }
        return this
    }

    fun reject(reject: F): DeferredObject<D, F> {
        val callbacks = settle(REJECTED, reject) ?: return this
        @Suppress("UNCHECKED_CAST")
        callbacks.forEach { runCallback(CallbackType.FAIL_CALLBACK) { (it as (F) -> Unit)(reject) } }
        return this
    }

    open fun kromise(): Kromise<D, F> = this

    @Suppress("UNCHECKED_CAST")
    override fun then(callback: (D) -> Unit): Kromise<D, F> {
        synchronized(this) {
            if (state == PENDING) {
                doneCallbacks.add(callback)
                return this
            }
        }
        // Already settled: runs at once on the caller's thread. A then on a rejected promise is
        // dropped without running.
        if (state == RESOLVED) runCallback(CallbackType.DONE_CALLBACK) { callback(value as D) }
        return this
    }

    @Suppress("UNCHECKED_CAST")
    override fun fail(callback: (F) -> Unit): Kromise<D, F> {
        synchronized(this) {
            if (state == PENDING) {
                failCallbacks.add(callback)
                return this
            }
        }
        // A fail on a resolved promise is dropped without running.
        if (state == REJECTED) runCallback(CallbackType.FAIL_CALLBACK) { callback(value as F) }
        return this
    }

    /** Settles once; returns the callbacks to run, or null if it had already settled. */
    private fun settle(newState: Int, newValue: Any?): List<Any>? = synchronized(this) {
        if (state != PENDING) return null
        state = newState
        value = newValue
        // Copied before clearing, so the callbacks can run after the lock is released. The other
        // outcome's list is dropped unrun.
        val callbacks: List<Any> = ArrayList(if (newState == RESOLVED) doneCallbacks else failCallbacks)
        doneCallbacks.clear()
        failCallbacks.clear()
        callbacks
    }

    private fun runCallback(type: CallbackType, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            // One throwing callback doesn't stop the callbacks after it.
            exceptionHandler.handleException(type, e)
        }
    }

    private companion object {
        /**
         * PENDING is the only state that can change. RESOLVED and REJECTED are final.
         */
        const val PENDING = 0
        const val RESOLVED = 1
        const val REJECTED = 2
    }
}
