package com.calvoto.kromise.impl

import com.calvoto.kromise.multiple.MultipleResults
import com.calvoto.kromise.multiple.OneResult

/** MultipleResults whose slots are filled as each promise settles. */
interface MutableMultipleResults : MultipleResults {

    /**
     * index is the promise's position, the same index that get uses.
     */
    operator fun set(index: Int, result: OneResult<out Any?>)
}
