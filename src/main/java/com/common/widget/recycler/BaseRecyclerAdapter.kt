/*
 * Keeps the list behind a RecyclerView and pairs each change with the matching notify call, so
 * only the affected rows update. Subclasses supply onCreateViewHolder, and binding passes
 * data[position] and its position to the holder's bind. Because data is public, editing it
 * directly sends no notification.
 */
package com.common.widget.recycler

import androidx.recyclerview.widget.RecyclerView
import java.util.Collections

/**
 * description : 列表适配器
 */
abstract class BaseRecyclerAdapter<T, VH: DataViewHolder<T>>: RecyclerView.Adapter<VH>() {

    /**
     * 列表数据
     */
    val data: ArrayList<T> = ArrayList()

    /**
     * 添加
     */
    fun add(d: T, position: Int = -1) {
        // A negative or too-large position appends instead. For example, with size 3 and position
        // 7, the index becomes 3.
        var index = if (position < 0 || position > data.size) data.size else position
        data.add(index, d)
        notifyItemInserted(index)
    }
    /**
     * 添加
     */
    fun addAll(dataList: List<T>, notify: Boolean = true) {
        data.addAll(dataList)
        // The new block starts at the old size. For example, size 2 plus 3 new items notifies
        // range (2, 3). With notify false, the caller must refresh.
        if (notify) notifyItemRangeInserted(data.size - dataList.size, dataList.size)
    }
    /**
     * 移除
     */
    fun removeAt(index: Int): Boolean {
        if (index >= data.size || index < 0) return false
        data.removeAt(index)
        notifyItemRemoved(index)
        return true
    }
    /**
     * 移除
     */
    fun remove(d: T): Boolean {
        // The whole list is redrawn even when the item was not found, and apply still returns
        // remove's Boolean.
        return data.remove(d).apply { notifyDataSetChanged() }
    }

    /**
     * 替换
     */
    fun replace(d: T, position: Int): Boolean {
        if (position >= data.size || position < 0) return false
        data.removeAt(position)
        data.add(position, d)
        notifyItemChanged(position)
        return true
    }

    /**
     * 更改特定数据的状态
     */
    fun observeItem(index: Int, observe: (T) -> Unit) {
        // There is no bounds check, so a bad index throws before any notification.
        observe(data[index])
        notifyItemChanged(index)
    }

    /**
     * 交换位置
     */
    fun swap(srcPosition: Int, targetPosition: Int): Boolean {
        if (srcPosition < 0 || srcPosition >= data.size || targetPosition < 0 || targetPosition >= data.size) {
            return false
        }
        Collections.swap(data, srcPosition, targetPosition)
        // A swap is reported as a move between the two positions, plus a move back for the
        // displaced item when the positions are not adjacent.
        notifyItemMoved(srcPosition, targetPosition)
        if (Math.abs(targetPosition - srcPosition) > 1) {
            // For example, with src 1 and target 4, the first move leaves the old target at 3, so
            // 3 is moved back to 1.
            val back = if (srcPosition < targetPosition) targetPosition - 1 else targetPosition + 1
            notifyItemMoved(back, srcPosition)
        }
        return true
    }

    /**
     * 清空
     */
    fun clear() {
        // The size is read before clear empties the list.
        val size = data.size
        data.clear()
        notifyItemRangeRemoved(0, size)
    }

    /**
     * 绑定数据
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(data[position], position)
    }

    /**
     * 数据的数量
     */
    override fun getItemCount(): Int {
        return data.size
    }
}
