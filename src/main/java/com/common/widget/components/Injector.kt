/*
 * Contract for a read-only property delegate yielding T for an R holder.
 */
package com.common.widget.components

import kotlin.reflect.KProperty

interface Injector<R, T> {

    operator fun getValue(thisRef: R, property: KProperty<*>): T

}
