/*
 * Defines a one-method contract for pushing a data item into its display.
 */
package com.valmetia.gaochi.app.base

/**
 * Because T is contravariant, a ModelBinder<Any> can be used where a ModelBinder<String> is
 * expected.
 */
interface ModelBinder<in T> {

    fun bind(data: T)

}
