/*
 * Runs a search screen with a row of category tags, where one tag is selected at a time, and a
 * two-column grid of past searches. onInitView adds the tags to the flow layout, selects the
 * first, and fills the grid from a fixed list. Each row reports a tap back through a
 * position-and-flag callback: a tap on the text copies that entry into the search box, and a tap
 * on its delete icon removes the entry.
 */
package com.valmetia.gaochi.ui.search

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.common.widget.FlowLayout
import com.common.widget.components.inject
import com.common.widget.recycler.DataRecyclerAdapter
import com.common.widget.recycler.DataViewHolder
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity

class SearchActivity : BaseActivity() {

    private val tvCancel: TextView by inject(R.id.tv_cancel)
    internal val etSearch: EditText by inject(R.id.et_search)
    private val ivDelete: ImageView by inject(R.id.iv_delete)

    private val flHistoryHint: FrameLayout by inject(R.id.fl_history_hint)
    private val ivClearHistory: ImageView by inject(R.id.iv_clear_history)
    private val recyclerView: RecyclerView by inject(R.id.recycler_view)


    private val flowScreen: FlowLayout by inject(R.id.flow_screen)
    private val tags = arrayOf("公告", "公文", "公司新闻", "会议", "流程审批", "党建工作", "通知", "规章制度", "历史流程", "通讯录")

    override fun onPreCreate() {
        super.onPreCreate()
        withTitle = false
        withState = false
    }

    override fun onInitView() {
        super.onInitView()
        tvCancel.setOnClickListener { onBackPressed() }
        recyclerView.adapter = historyAdapter
        recyclerView.layoutManager = GridLayoutManager(this, 2)

        tags.forEach { createScreenTag(it) }
        // Needs at least one tag, since the first child of the flow layout is read here; with an
        // empty tags array getChildAt returns null.
        flowScreen.getChildAt(0).isSelected = true
        historyAdapter.addAll(arrayListOf("赵小雨", "审批", "100000001", "打的费", "十点多"))

        ivClearHistory.setOnClickListener {}
        ivDelete.setOnClickListener { etSearch.setText("") }
    }

    /**
     * The adapter is created lazily on first use in onInitView. The callback can refer to
     * historyAdapter itself because it runs only on a click, after the adapter exists.
     */
    internal val historyAdapter: DataRecyclerAdapter<String, GlobalSearchHistoryViewHolder> by lazy {
        DataRecyclerAdapter(R.layout.item_g_search_history) {
            GlobalSearchHistoryViewHolder(it) { position, isDelete ->
                if (isDelete) {
                    historyAdapter.removeAt(position)
                } else {
                    val search = historyAdapter.data[position]
                    etSearch.setText(search)
                }
            }
        }
    }

    private fun createScreenTag(text: String) {
        // Passing the parent with attachToRoot false applies the flow layout's layout params to
        // the tag. The tag is added by hand at the end of this method.
        val vTag = LayoutInflater.from(this).inflate(R.layout.item_search_screen, flowScreen, false) as TextView
        vTag.text = text
        vTag.setOnClickListener {
            // Clears the selection on every tag and then selects the tapped one, so only one tag
            // is ever selected.
            val childCount = flowScreen.childCount
            for (i in 0 until childCount) {
                val childAt = flowScreen.getChildAt(i)
                childAt.isSelected = false
            }
            vTag.isSelected = true
        }
        flowScreen.addView(vTag)
    }

    private class ScreenViewHolder(itemView: View) : DataViewHolder<String>(itemView) {
        override fun bind(data: String, position: Int) {
        }

        override fun onClick(v: View?) {
        }

    }

    class GlobalSearchHistoryViewHolder(itemView: View, private val listener: (position: Int, isDelete: Boolean) -> Unit) :
        DataViewHolder<String>(itemView) {
        private val tvHistory: TextView by inject(R.id.tv_history)
        private val ivDeleteItem: ImageView by inject(R.id.iv_delete_item)

        init {
            // The row and its delete icon share one handler. onClick tells them apart by view id,
            // which becomes the isDelete flag.
            itemView.setOnClickListener(this)
            ivDeleteItem.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val position = adapterPosition
            // The position is NO_POSITION while the holder is being removed or is not yet bound.
            // Returning here keeps -1 from being used as an index into the adapter data.
            if (position == RecyclerView.NO_POSITION) return
            listener.invoke(position, v?.id == R.id.iv_delete_item)
        }

        override fun bind(data: String, position: Int) {
            tvHistory.text = data
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_global_search
    }
}
