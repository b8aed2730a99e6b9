/*
 * Adds writing by index to the inherited slot list, so slots can be filled after construction.
 */
package com.calvoto.kromise.impl

import com.calvoto.kromise.multiple.OneResult

public abstract class AbstractMutableMultipleResults(size: Int) : AbstractMultipleResults(size), MutableMultipleResults {

    override fun set(index: Int, result: OneResult<out Any?>) {
        results[index] = result
    }
}
