/*
 * Keeps a fixed number of value slots in a copy-on-write list and gives read access by index, by
 * iteration and by size. The class is open, so subclasses can fill the protected list.
 */
package com.calvoto.kromise.impl

import com.calvoto.kromise.multiple.AllValues
import com.calvoto.kromise.multiple.OneValue
import java.util.concurrent.CopyOnWriteArrayList

public open class DefaultAllValues(size: Int) : AllValues {

    protected val  values: CopyOnWriteArrayList<OneValue<out Any?>>

    init {
        // Every slot starts as null. Nothing in this class changes the list's length.
        values = CopyOnWriteArrayList<OneValue<out Any?>>(arrayOfNulls(size))
    }

    override fun get(index: Int): OneValue<out Any?> {
        return values[index]
    }

    override fun iterator(): Iterator<OneValue<out Any?>> {
        return values.iterator()
    }

    override fun size(): Int {
        return values.size
    }

    override fun toString(): String {
        return javaClass.simpleName + " [values=" + values + "]"
    }


}
