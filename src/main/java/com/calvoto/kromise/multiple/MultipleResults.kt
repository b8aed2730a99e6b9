package com.calvoto.kromise.multiple

/** The results of several promises, one slot per promise, by index. */
interface MultipleResults : Iterable<OneResult<out Any?>> {

    /**
     * One slot per promise, indexed from 0 to size() - 1.
     */
    operator fun get(index: Int): OneResult<out Any?>

    fun size(): Int
}
