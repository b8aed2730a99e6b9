/*
 * Contract for filling one row from a data item and its adapter position.
 */
package com.common.widget.recycler

/**
 * description : 列表子项目的数据装配器
 */
interface ViewBind<T> {

    fun bind(data: T, position: Int)
}
