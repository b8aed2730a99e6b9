/*
 * Runs callbacks on one shared background HandlerThread that is created and started lazily on
 * first use. All posts go through a single Handler on its looper, so callbacks run one at a time.
 */
package com.valmetia.gaochi.app.base

import android.os.Handler
import android.os.HandlerThread

class BackThread private constructor(){

    companion object{
        private val thread by lazy { HandlerThread("back_thread").apply { start() } }
        private val handler by lazy { Handler(thread.looper) }
        fun getBackThread() = thread
        fun run(callback:()->Unit) { handler.post { callback.invoke() } }
        fun postDelayed(callback:()->Unit, delayed:Long) { handler.postDelayed({ callback.invoke() },delayed) }
        /**
         * uptimeMillis is an absolute time on the SystemClock.uptimeMillis clock, not a delay.
         */
        fun postAtTime(callback:()->Unit, uptimeMillis:Long) { handler.postAtTime({ callback.invoke() },uptimeMillis) }
    }

}
