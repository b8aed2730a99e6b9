/*
 * Shows two fragments in one container and switches between them with a bottom TabLayout of two
 * custom icon tabs. onInitView builds the tabs and registers a listener that shows the chosen
 * fragment, hides the other and sets the toolbar title by tab position. It then adds both
 * fragments with the first one visible.
 */
package com.valmetia.gaochi.ui.attendance

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import com.common.widget.components.inject
import com.google.android.material.tabs.TabLayout
import com.valmetia.gaochi.R
import com.valmetia.gaochi.app.base.BaseActivity
import com.valmetia.gaochi.app.base.FragmentFactory
import com.valmetia.gaochi.ui.backTitle

class MyAttendanceActivity : BaseActivity() {

    /**
     * Indexed by tab position: entry 0 is the starting title and tab 1 shows entry 1.
     */
    private val titles = arrayOf("我的考勤", "考勤统计")
    /**
     * Lazy, so each fragment is created once and the same instance is added, shown and hidden.
     */
    private val attendanceFragment by lazy { FragmentFactory.newInstance(AttendanceFragment::class.java) }
    private val statisticFragment by lazy { FragmentFactory.newInstance(StatisticFragment::class.java) }

    override fun getLayoutId() = R.layout.activity_my_attendance

    private val tabLayout: TabLayout by inject(R.id.tab_bottom)

    override fun onInitView() {
        super.onInitView()
        backTitle(titles[0])
        immersionBar!!.keyboardEnable(true).init()
        // Leaves only the two custom tabs, at positions 0 and 1, which match the when branches
        // below.
        tabLayout.removeAllTabs() // remove all tabs
        customTab(tabLayout, R.drawable.tab_attendance, "考勤") // create custom tab
        customTab(tabLayout, R.drawable.tab_statistic, "统计") // create custom tab
        // Added after the tabs, so the automatic selection of the first added tab does not run a
        // transaction before the fragments are added.
        tabLayout.addOnTabSelectedListener(object : TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                when (tab!!.position) {
                    0 -> supportFragmentManager.beginTransaction().show(attendanceFragment).hide(statisticFragment).commit()
                    1 -> supportFragmentManager.beginTransaction().show(statisticFragment).hide(attendanceFragment).commit()
                }
                mTitle?.title = titles[tab.position]
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
        })
        val transaction = supportFragmentManager.beginTransaction()
        // Removes fragments already in fl_container, such as ones restored after recreation, so
        // the adds below do not stack duplicates.
        supportFragmentManager.fragments.filter { it.id == R.id.fl_container }.forEach { transaction.remove(it) }
        transaction
            .add(R.id.fl_container, attendanceFragment, "attendance")
            .add(R.id.fl_container, statisticFragment, "statistic")
            .show(attendanceFragment)
            .hide(statisticFragment)
            .commit()
    }

    // add a custom tab
    private fun customTab(tabLayout: TabLayout, resId: Int, text: String): Unit {
        // create new tab
        val tab: TabLayout.Tab = tabLayout.newTab()
        val inflater: LayoutInflater = LayoutInflater.from(this)
        // inflate custom tab
        val customView: ViewGroup = inflater.inflate(R.layout.item_tab, tabLayout, false) as ViewGroup

        // get tab icon and set it to drawable
        val img: ImageView = customView.children.filter { it is ImageView }.first() as ImageView
        // The icon goes on the first ImageView child of item_tab's root, and first() throws if
        // there is none.
        img.setImageResource(resId)
        // set title text
        val title: TextView = customView.children.filter { it is TextView }.first() as TextView
        title.text = text

        // set customview to tab
        tab.customView = customView
        // add tab to tablayout
        tabLayout.addTab(tab)
    }
}
