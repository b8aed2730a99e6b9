package com.calvoto.kromise.multiple

/** The values of several promises, one slot per promise, by index. */
interface AllValues : Iterable<OneValue<out Any?>> {

    /**
     * One slot per promise, indexed from 0 to size() - 1.
     */
    operator fun get(index: Int): OneValue<out Any?>

    fun size(): Int
}
