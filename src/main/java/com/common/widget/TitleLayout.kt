/*
 * Builds a title bar by inflating a fixed layout and configuring its back button, title or logo,
 * left and right text, image menus, bottom line and a white or blue color scheme from TitleLayout
 * attributes. The init block captures the child views first, because both the title observer and
 * the mode setter write straight into them. On the right side, setRightText and
 * setMenuIconResource switch between text and the image row. In the center, showLogo, showTitle
 * and showCustomView each leave exactly one of logo, title and custom container visible.
 */
package com.common.widget

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import kotlin.properties.Delegates

class TitleLayout(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    /**
     * The observer pushes each assigned value into tvTitle. The initial empty value does not fire
     * it, so tvTitle is first touched in init after it is assigned.
     */
    var title: String by Delegates.observable("") { _, _, n ->
        tvTitle.text = n
    }
    val tvTitle: TextView
    val ivMenu: ImageView
    private val ivBack: ImageView
    private val vLine: View
    private val tvLeftText: TextView
    private val tvRightText: TextView
    private val ivLogo: ImageView
    private val llTitle: LinearLayout
    private val llImages: LinearLayout
    /**
     * The initializer sets only the backing field without running the setter, so ivBack is not
     * accessed before init assigns it.
     */
    var mode: Int = MODE_BACK
        set(value) {
            field = value
            ivBack.visibility = if (value == MODE_BACK) {
                VISIBLE
            } else {
                GONE
            }
            // Disabling fl_back outside MODE_BACK keeps the back container from delivering clicks
            // to the listener set by setOnBackClickListener.
            findViewById<FrameLayout>(R.id.fl_back).isEnabled = value == MODE_BACK
        }


    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.TitleLayout, 0, 0)
        inflate(context, R.layout.layout_title, this)
        tvTitle = findViewById<TextView>(R.id.tv_title)
        ivMenu = findViewById<ImageView>(R.id.iv_menu)
        ivBack = findViewById<ImageView>(R.id.iv_back)
        vLine = findViewById<View>(R.id.v_line_bottom)
        tvLeftText = findViewById<TextView>(R.id.tv_left_text)
        tvRightText = findViewById<TextView>(R.id.tv_right_text)
        ivLogo = findViewById<ImageView>(R.id.iv_tl_icon)
        llTitle = findViewById<LinearLayout>(R.id.ll_title)
        llImages = findViewById<LinearLayout>(R.id.ll_images)
        // Assigns through the setter, so the back icon and the fl_back enabled state follow the
        // attribute, which defaults to MODE_BACK.
        mode = a.getInt(R.styleable.TitleLayout_mode, MODE_BACK)
        title = a.getString(R.styleable.TitleLayout_title) ?: ""
        setBottomLineVisible(a.getBoolean(R.styleable.TitleLayout_b_line_visible, true))
        val menuRes = a.getResourceId(R.styleable.TitleLayout_menu_res, 0)
        if (menuRes != 0) {
            ivMenu.visibility = VISIBLE
            ivMenu.setImageResource(menuRes)
        } else {
            ivMenu.visibility = GONE
        }
        ivBack.visibility = if (mode == MODE_BACK) {
            VISIBLE
        } else {
            GONE
        }
        // The left text shows only in MODE_TEXT. MODE_AVATAR and MODE_NONE hide both the back icon
        // and the left text here.
        tvLeftText.visibility = if (mode == MODE_TEXT) VISIBLE else GONE
        val rightText = a.getString(R.styleable.TitleLayout_right_text)
        // An absent or empty attribute leaves the right text view and the image row as inflated.
        if (!TextUtils.isEmpty(rightText)) {
            setRightText(rightText)
        }
        setStyle(
            a.getInt(R.styleable.TitleLayout_main_style, STYLE_WHITE)
        )
        val logoRes = a.getResourceId(R.styleable.TitleLayout_logo, 0)
        // A logo hides the title with GONE. ivLogo's own visibility is left as the layout defines
        // it.
        if (logoRes != 0) {
            ivLogo.setImageResource(logoRes)
            tvTitle.visibility = GONE
        }
        a.recycle()
    }

    fun setLeftText(text: String) {
        tvLeftText.text = text
    }

    /**
     * Switches the right side to text by calling show on the text and invisible on the image row.
     * setMenuIconResource does the reverse.
     */
    fun setRightText(text: String) {
        tvRightText.show()
        tvRightText.text = text
        llImages.invisible()
    }

    /**
     * Exposes the right text view itself, so callers can restyle it or attach listeners.
     */
    val rightText: TextView
        get() = tvRightText

    fun setLineVisible(visible: Boolean) {
        vLine.visibility = if (visible) VISIBLE else GONE
    }

    fun setLogoResource(resId: Int) {
        ivLogo.setImageResource(resId)
    }

    /**
     * Each of the three show functions makes one center view visible and sets the other two to
     * INVISIBLE, so they keep their layout space.
     */
    fun showLogo() {
        ivLogo.visibility = VISIBLE
        tvTitle.visibility = INVISIBLE
        llTitle.visibility = INVISIBLE
    }

    fun showTitle() {
        ivLogo.visibility = INVISIBLE
        tvTitle.visibility = VISIBLE
        llTitle.visibility = INVISIBLE
    }

    fun showCustomView() {
        ivLogo.visibility = INVISIBLE
        tvTitle.visibility = INVISIBLE
        llTitle.visibility = VISIBLE
    }

    /**
     * Any value other than STYLE_WHITE takes the blue scheme: white text, the white back icon and
     * a #2e79ff background. So STYLE_BLUE (1) and an unknown value such as 5 look the same.
     */
    fun setStyle(style: Int) {
        val textColor = if (style == STYLE_WHITE) {
            resources.getColor(R.color.black_1)
        } else {
            Color.WHITE
        }
        tvTitle.setTextColor(textColor)
        tvLeftText.setTextColor(textColor)
        tvRightText.setTextColor(textColor)
        ivBack.setImageResource(if (style == STYLE_WHITE) R.mipmap.icon_back else R.mipmap.icon_back_white)
        setBackgroundColor(
            if (style == STYLE_WHITE) {
                Color.WHITE
            } else {
                Color.parseColor("#2e79ff")
            }
        )
    }

    fun setMenuIconResource(resId: Int) {
        llImages.show()
        ivMenu.show()
        ivMenu.setImageResource(resId)
        tvRightText.invisible()
    }

    /**
     * index defaults to 0, so each added menu goes to the start of the image row, ahead of the
     * views already in it.
     */
    fun addImageMenu(menu: ImageView, index: Int = 0) {
        llImages.addView(menu, index)
    }

    fun setRightMenuVisible(visible: Boolean) {
        findViewById<FrameLayout>(R.id.fl_right).visibility = if (visible) VISIBLE else GONE
    }

    fun setOnMenuClickListener(l: () -> Unit) {
        // The listener is attached to the fl_right container, not to ivMenu, so a tap anywhere in
        // that container fires it. Each call replaces the previous listener.
        findViewById<FrameLayout>(R.id.fl_right).setOnClickListener { l.invoke() }
    }

    fun setOnBackClickListener(l: () -> Unit) {
        findViewById<FrameLayout>(R.id.fl_back).setOnClickListener { l.invoke() }
    }

    fun setBottomLineVisible(visible: Boolean) {
        vLine.visibility = if (visible) VISIBLE else GONE
    }

    fun customView(): LinearLayout {
        return llTitle
    }

    fun setTitleGravity(gravity: Int) {
        // Inside this FrameLayout subclass, LayoutParams resolves to FrameLayout.LayoutParams, so
        // the cast only holds while tvTitle's parent is a FrameLayout.
        val layoutParams = tvTitle.layoutParams as LayoutParams
        layoutParams.gravity = gravity
    }

    companion object {
        /**
         * These values match the integers read from the TitleLayout_mode attribute in init.
         */
        const val MODE_BACK: Int = 0
        const val MODE_AVATAR: Int = 1
        const val MODE_TEXT: Int = 2
        const val MODE_NONE: Int = 3
        const val STYLE_WHITE: Int = 0
        const val STYLE_BLUE: Int = 1
    }
}
