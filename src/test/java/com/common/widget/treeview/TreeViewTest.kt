/*
 * Builds a two-level tree, renders it through the tree view's RecyclerView and clicks rows to
 * check which rows show and in what order. Each row reuses an existing layout that has a text
 * view. The binder writes the node's value there and logs every toggle as value:expanded. A nested
 * node keeps its own expanded flag while its parent collapses and reopens.
 */
package com.common.widget.treeview

import android.app.Application
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.common.widget.R
import com.common.widget.treeview.base.BaseNodeViewBinder
import com.common.widget.treeview.base.BaseNodeViewFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TreeViewTest {

    private val toggles = ArrayList<String>()

    /**
     * Declared inner so that it can append to the test's toggle log.
     */
    private inner class Binder(view: View) : BaseNodeViewBinder(view) {
        override fun bindView(treeNode: TreeNode) {
            itemView.findViewById<TextView>(R.id.tv_dialog_tip).text = treeNode.value as String
        }

        override fun onNodeToggled(treeNode: TreeNode, expand: Boolean) {
            toggles += "${treeNode.value}:$expand"
        }
    }

    /**
     * Children are assigned after construction, and each node's level is given explicitly.
     */
    private fun node(value: String, level: Int, vararg children: TreeNode) =
        TreeNode(value, level).apply { this.children = children.toList() }

    private fun rows(view: RecyclerView): List<String> {
        // A fixed 480 by 4000 px size lays out all rows at once, and the texts are then read in
        // display order.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 480, 4000)
        return (0 until view.childCount).map { view.getChildAt(it).findViewById<TextView>(R.id.tv_dialog_tip).text.toString() }
    }

    @Test
    fun tappingARowExpandsAndCollapsesItKeepingNestedState() {
        // a1 starts out expanded, so its child x shows as soon as a is opened.
        val a1 = node("a1", 1, node("x", 2)).apply { isExpanded = true }
        val a2 = node("a2", 1)
        val root = TreeNode.root().apply { children = listOf(node("a", 0, a1, a2), node("b", 0)) }
        // Only the last child of a reports isLastChild.
        assertTrue(a2.isLastChild)
        assertFalse(a1.isLastChild)
        val view = TreeView(root, RuntimeEnvironment.getApplication(), object : BaseNodeViewFactory() {
            override fun getNodeViewBinder(view: View, viewType: Int) = Binder(view)
            override fun getNodeLayoutId(level: Int) = R.layout.dialog_loading
        }).view as RecyclerView
        // With no item animator, removed rows leave at once and the child count matches the
        // visible rows.
        view.itemAnimator = null

        assertEquals(listOf("a", "b"), rows(view))
        view.getChildAt(0).performClick()
        assertEquals(listOf("a", "a1", "x", "a2", "b"), rows(view))
        // Row 1 is now a1, and collapsing it hides x.
        view.getChildAt(1).performClick()
        assertEquals(listOf("a", "a1", "a2", "b"), rows(view))
        // Collapsing a hides a1 and a2 without logging a toggle for either of them.
        view.getChildAt(0).performClick()
        assertEquals(listOf("a", "b"), rows(view))
        // Only clicked nodes log toggles.
        assertEquals(listOf("a:true", "a1:false", "a:false"), toggles)
    }
}
