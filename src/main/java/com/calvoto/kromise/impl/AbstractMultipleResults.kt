/*
 * Keeps a fixed number of result slots in a copy-on-write list and gives read access by index, by
 * iteration and by size. Subclasses fill the slots through the protected list.
 */
package com.calvoto.kromise.impl

import com.calvoto.kromise.multiple.MultipleResults
import com.calvoto.kromise.multiple.OneResult
import java.util.concurrent.CopyOnWriteArrayList

public abstract class AbstractMultipleResults(size: Int) : MultipleResults {

    protected val  results: CopyOnWriteArrayList<OneResult<out Any?>>

    init {
        // Each slot starts as null, and the list length equals the size given to the constructor.
        results = CopyOnWriteArrayList<OneResult<out Any?>>(arrayOfNulls(size))
    }

    override fun get(index: Int): OneResult<out Any?> {
        return results[index]
    }

    override fun iterator(): Iterator<OneResult<out Any?>> {
        // The iterator walks a snapshot, so it does not see results set after it was created.
        return results.iterator()
    }

    override fun size(): Int {
        return results.size
    }

    override fun toString(): String {
        return javaClass.simpleName + " [results=" + results + "]"
    }
}
