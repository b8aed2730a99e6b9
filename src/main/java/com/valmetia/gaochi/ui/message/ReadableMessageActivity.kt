package com.valmetia.gaochi.ui.message

import android.widget.EditText
import androidx.core.os.bundleOf
import com.common.widget.components.inject
import com.google.android.material.tabs.TabLayout
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.ui.backTitle

/**
 * Company notices (page_type 1), workflows (2) or documents (3): an unread and a read tab
 * (sys_msg_type 1 and 2; documents list only what is still to handle, so they have the first tab
 * alone), titled with unread_count and read_count until the lists report their own counts, and a
 * search box that narrows every tab by title.
 */
class ReadableMessageActivity : BaseActivity() {

    private val etSearch: EditText by inject(R.id.et_search)
    private val tabLayout: TabLayout by inject(R.id.tab_layout)
    private val tabTitles = arrayOf("未读", "已读")
    private val fragments = mutableListOf<SearchableFragment>()

    override fun getLayoutId() = R.layout.activity_readable_message

    override fun onInitView() {
        super.onInitView()
        val pageType = intent.getIntExtra("page_type", 1)
        // page_type must be 1 to 3; any other value indexes outside the title array and throws.
        backTitle(arrayOf("公司通知", "工作流", "公文")[pageType - 1])
        val counts = listOf(intent.getIntExtra("unread_count", 0), intent.getIntExtra("read_count", 0))
        val transaction = supportFragmentManager.beginTransaction()
        // Fragments restored after recreation are removed first, so the container never holds two
        // sets.
        supportFragmentManager.fragments.filter { it.id == R.id.fl_container }.forEach { transaction.remove(it) }
        // Documents get one tab and the other pages two; the loop index plus 1 is the tab's
        // sys_msg_type.
        for (index in 0 until if (pageType == 3) 1 else 2) {
            tabLayout.addTab(tabLayout.newTab())
            updateTab(counts[index], index)
            val fragment = when (pageType) {
                2 -> WorkFlowMessageFragment()
                3 -> DocsMessageFragment()
                else -> CompanyMessageFragment()
            }
            fragment.arguments = bundleOf("sys_msg_type" to index + 1)
            fragments += fragment
            transaction.add(R.id.fl_container, fragment)
            // All tabs stay added and only the first is visible; selecting a tab shows or hides
            // them, so each list keeps its state.
            if (index > 0) transaction.hide(fragment)
        }
        transaction.commit()
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val shown = supportFragmentManager.beginTransaction()
                fragments.forEachIndexed { index, f -> if (index == tab.position) shown.show(f) else shown.hide(f) }
                shown.commit()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        etSearch.setOnEditorActionListener { v, _, _ ->
            fragments.forEach { it.updateKeywords(v.text.toString().trim()) }
            true
        }
    }

    /**
     * Shows count in the title of tab tabIndex (0 unread, 1 read).
     */
    fun updateTab(count: Int, tabIndex: Int) {
        // For example "未读(5)" for five unread.
        tabLayout.getTabAt(tabIndex)?.text = "${tabTitles[tabIndex]}($count)"
    }
}
