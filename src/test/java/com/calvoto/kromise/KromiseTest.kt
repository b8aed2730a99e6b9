/*
 * Checks DeferredObject's settling rules. Callbacks run in registration order and once, for the
 * first settlement only, and right away when added after it. A throwing callback does not stop the
 * rest.
 */
package com.calvoto.kromise

import com.calvoto.kromise.impl.DeferredObject
import org.junit.Assert.assertEquals
import org.junit.Test

class KromiseTest {

    @Test
    fun callbacksRunInOrderOnceAndAtOnceWhenAlreadySettled() {
        val log = ArrayList<String>()
        val deferred = DeferredObject<List<String>, Pair<String, String>>()
        deferred.then { log += "a" + it.size }.fail { log += "never" }
        deferred.kromise().then<List<String>> { log += "b" + it[0] } fail { _: Pair<String, String> -> log += "never" }
        deferred.resolve(listOf("x"))
        // Ignored, since the first resolve with [x] already settled the deferred, so the late then
        // still sees x.
        deferred.reject("1" to "late")
        deferred.resolve(listOf("y", "z"))
        deferred then { log += "c" + it[0] }
        assertEquals(listOf("a1", "bx", "cx"), log)
    }

    @Test
    fun failCallbackGetsRejectionAndThrowingCallbackDoesNotStopOthers() {
        val log = ArrayList<String>()
        val deferred = DeferredObject<String, Pair<String, String>>()
        // Throws; the next fail callback must still run.
        deferred.fail<Pair<String, String>> { throw IllegalStateException(it.second) }
        deferred.then { log += "never" } fail { log += it.first }
        deferred.reject("1002" to "网络异常")
        deferred.fail { log += it.second }
        assertEquals(listOf("1002", "网络异常"), log)
    }
}
