/*
 * A five-tab bottom bar that inflates its layout into itself, sets each tab's icon and title from
 * styled attributes, and tracks one selected tab. Tabs are kept in a list in the order initTab is
 * called, which matches the id-to-index mapping in onClick. Because of this, an index means the
 * same tab in tabs, selectedIndex, getTab and the listener callback. A click sets selectedIndex,
 * whose setter moves the selected state, and then reports the index to mItemClickListener.
 */
package com.valmetia.gaochi.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.common.ktx.isNotNull
import com.valmetia.gaochi.R

class BottomTabLayout(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), View.OnClickListener {

    private val tabs: ArrayList<View> = arrayListOf()

    init {
        inflate(context, R.layout.bottom_tabs_layout,this)
        context.obtainStyledAttributes(attrs, R.styleable.BottomTabLayout, 0, 0).let {
            // The attribute indices are read in a fixed, non-sequential order. A result of 0 means
            // the attribute is absent, and that tab keeps the icon from the layout.
            val index1 = it.getResourceId(1,0)
            val index2 = it.getResourceId(3,0)
            val index3 = it.getResourceId(4,0)
            val index4 = it.getResourceId(2,0)
            val index5 = it.getResourceId(0,0)
            val titleResId = it.getResourceId(5,0)
            var menuTitle = arrayOf("消息", "日程", "工作台", "通讯录", "我的")
            if(titleResId != 0){
                val menu = resources.getStringArray(titleResId)
                // A custom title array replaces the built-in titles only if it has exactly five
                // entries; any other size keeps the defaults.
                if(menu.size == 5)menuTitle = menu
            }
            initTab(findViewById(R.id.tab_first),index1, menuTitle[0])
            initTab(findViewById(R.id.tab_second),index2, menuTitle[1])
            initTab(findViewById(R.id.tab_third),index3, menuTitle[2])
            initTab(findViewById(R.id.tab_fourth),index4, menuTitle[3])
            initTab(findViewById(R.id.tab_fifth),index5, menuTitle[4])
            // This must come after the five initTab calls, because the setter indexes into tabs
            // for both the old and the new value.
            selectedIndex = 0
            it.recycle()
        }
    }

    private fun initTab(tab:ViewGroup, resId:Int = 0, menu:String? = null) {
        tab.setOnClickListener(this@BottomTabLayout)
        // Every ImageView child of the tab gets the icon, and every TextView child gets the title.
        if(resId != 0){
            (0 until tab.childCount).filter { tab.getChildAt(it) is ImageView }.forEach {
                (tab.getChildAt(it) as ImageView).setImageResource(resId)
            }
        }
        if(menu.isNotNull()){
            (0 until tab.childCount).filter { tab.getChildAt(it) is TextView }.forEach {
                (tab.getChildAt(it) as TextView).text = menu
            }
        }
        // Appending here makes the list order equal the call order in init.
        tabs.add(tab)
    }

    fun hideTab(index:Int){
        // Indices at or beyond the tab count are ignored.
        if(index < tabs.size){
            val param = tabs[index].layoutParams as ConstraintLayout.LayoutParams
            param.horizontalWeight = 0.0f
        }
    }

    fun showTab(index:Int){
        if(index < tabs.size){
            val param = tabs[index].layoutParams as ConstraintLayout.LayoutParams
            param.horizontalWeight = 1.0f
        }
    }

    fun getTab(index: Int):View{
        // Out-of-range indices are clamped, so -3 returns tab 0 and 9 returns tab 4.
        return tabs[if(index < 0) 0 else if(index >= tabs.size) tabs.size - 1 else index ]
    }

    var mItemClickListener: OnItemClickListener? = null

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tab_first -> selectedIndex = 0
            R.id.tab_second -> selectedIndex = 1
            R.id.tab_third -> selectedIndex = 2
            R.id.tab_fourth -> selectedIndex = 3
            R.id.tab_fifth -> selectedIndex = 4
        }
        // A click from an unmapped id leaves selectedIndex unchanged, but the listener is still
        // called with the current index.
        mItemClickListener?.onItemClicked(selectedIndex)
    }
    var selectedIndex : Int = 0
        set(value) {
            // Clears the previous tab before marking the new one. A value outside 0 until
            // tabs.size throws.
            tabs[field].isSelected = false
            field = value
            tabs[value].isSelected = true
        }
}
