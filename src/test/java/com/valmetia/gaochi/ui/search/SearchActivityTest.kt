package com.valmetia.gaochi.ui.search

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.common.widget.FlowLayout
import com.valmetia.gaochi.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The global search of the main title bar. */
@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {

    private fun rows(list: RecyclerView): List<View> {
        shadowOf(Looper.getMainLooper()).idle()
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { list.getChildAdapterPosition(it) != RecyclerView.NO_POSITION }
            .sortedBy { list.getChildAdapterPosition(it) }
    }

    private fun RecyclerView.history() = rows(this).map { it.findViewById<TextView>(R.id.tv_history).text.toString() }

    @Test
    fun oneScreenFilterAtATimeAndTheHistoryFillsOrLosesAKeyword() {
        val screen = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val filters = screen.findViewById<FlowLayout>(R.id.flow_screen)
        val tags = (0 until filters.childCount).map { filters.getChildAt(it) as TextView }
        assertEquals(listOf("公告", "公文", "公司新闻", "会议", "流程审批", "党建工作", "通知", "规章制度", "历史流程", "通讯录"), tags.map { it.text.toString() })
        assertEquals(listOf("公告"), tags.filter { it.isSelected }.map { it.text.toString() })
        tags[9].performClick()
        assertEquals(listOf("通讯录"), tags.filter { it.isSelected }.map { it.text.toString() })

        val history = screen.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf("赵小雨", "审批", "100000001", "打的费", "十点多"), history.history())
        rows(history)[1].performClick()
        assertEquals("审批", screen.findViewById<EditText>(R.id.et_search).text.toString())
        rows(history)[3].findViewById<View>(R.id.iv_delete_item).performClick()
        assertEquals(listOf("赵小雨", "审批", "100000001", "十点多"), history.history())

        screen.findViewById<View>(R.id.iv_delete).performClick()
        assertEquals("", screen.findViewById<EditText>(R.id.et_search).text.toString())
        screen.findViewById<View>(R.id.tv_cancel).performClick()
        assertTrue(screen.isFinishing)
    }
}
