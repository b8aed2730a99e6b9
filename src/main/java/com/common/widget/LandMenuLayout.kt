/*
 * Inflates a fixed menu-row layout into itself and configures it once, at construction, from
 * LandMenuLayout XML attributes: icon, main text, an optional active hint image and hint text,
 * content guidelines and two divider lines. The init block reads the attributes and writes them
 * into the inflated children's views and layout params. It then passes the same TypedArray to
 * setupActiveText before recycling it. After construction only the two text views can be changed,
 * through setMenuText, setMenuHint and menuHint.
 */
package com.common.widget

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline

import com.common.widget.components.inject

import org.jetbrains.anko.textColor

/**
 * 横屏菜单
 */
class LandMenuLayout(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    private val tvMenuHint by inject<TextView>(R.id.tv_menu_hint)
    private val tvMenuText by inject<TextView>(R.id.tv_menu)

    init {
        // Inflation has to come first, because every findViewById below and both text-view
        // properties look up children of this inflated layout.
        inflate(context, R.layout.layout_land_menu, this)
        val a = context.obtainStyledAttributes(attrs, R.styleable.LandMenuLayout, 0, 0)
        // Resource ids default to 0, which below means the inflated layout's own image is kept.
        val menuIcon = a.getResourceId(R.styleable.LandMenuLayout_menu_icon, 0);
        val menuText = a.getString(R.styleable.LandMenuLayout_menu_text)
        val menuTextMargin = a.getDimensionPixelSize(R.styleable.LandMenuLayout_text_margin, 0)
        val showLine = a.getInt(R.styleable.LandMenuLayout_line_view, 0)
        val iconSize = a.getDimensionPixelSize(R.styleable.LandMenuLayout_icon_size, 0);
        val contentPaddingLeft = a.getDimensionPixelSize(R.styleable.LandMenuLayout_contentPaddingLeft, 0);
        val contentPaddingRight = a.getDimensionPixelSize(R.styleable.LandMenuLayout_contentPaddingRight, 0);
        val menuActiveRes = a.getResourceId(R.styleable.LandMenuLayout_menu_active, 0);
        val menuActiveSize = a.getDimensionPixelSize(R.styleable.LandMenuLayout_menu_active_size, 0);
        val topML = a.getDimensionPixelSize(R.styleable.LandMenuLayout_top_line_ml, 0);
        val topMR = a.getDimensionPixelSize(R.styleable.LandMenuLayout_top_line_mr, 0);
        val bottomML = a.getDimensionPixelSize(R.styleable.LandMenuLayout_bottom_line_ml, 0);
        val bottomMR = a.getDimensionPixelSize(R.styleable.LandMenuLayout_bottom_line_mr, 0);
        // Without the attribute, the main text is opaque black.
        val menuTextColor = a.getColor(R.styleable.LandMenuLayout_menu_text_color, 0xFF000000.toInt())
        val menuTextSize = a.getDimensionPixelSize(R.styleable.LandMenuLayout_menu_text_size, 0)
        val iconView = findViewById<ImageView>(R.id.iv_menu_icon)
        val line1 = findViewById<View>(R.id.v_line_top)
        val line2 = findViewById<View>(R.id.v_line_bottom)
        val guidLeft = findViewById<Guideline>(R.id.guide_left)
        val guidRight = findViewById<Guideline>(R.id.guide_right)
        val menuActiveHint = findViewById<ImageView>(R.id.iv_menu_active)
        if (menuIcon != 0) {
            iconView.setImageResource(menuIcon)
        }
        // The hint image is made visible only when a resource is given. Otherwise its visibility
        // stays as the layout defines it.
        if (menuActiveRes != 0) {
            menuActiveHint.visibility = View.VISIBLE
            menuActiveHint.setImageResource(menuActiveRes)
            // menu_active_size is read here as the square size of the hint image and again in
            // setupActiveText as the hint text size, so one attribute drives both.
            if (menuActiveSize > 0) {
                val menuActiveHintLP = menuActiveHint.layoutParams as ConstraintLayout.LayoutParams
                menuActiveHintLP.width = menuActiveSize
                menuActiveHintLP.height = menuActiveSize
            }
        }
        // Written unconditionally, so leaving out icon_size sets width and height to 0.
        // ConstraintLayout treats 0 as match-constraint sizing.
        val iconLP = iconView.layoutParams as ConstraintLayout.LayoutParams
        iconLP.width = iconSize
        iconLP.height = iconSize
        tvMenuText.textColor = menuTextColor
        // A missing or 0 size keeps the layout's text size. Positive values are already pixels, so
        // COMPLEX_UNIT_PX avoids scaling them a second time.
        if (menuTextSize > 0) {
            tvMenuText.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuTextSize.toFloat())
        }
        val menuTextLP = tvMenuText.layoutParams as ConstraintLayout.LayoutParams
        // These layout params are changed in place. That works here because the view has not been
        // measured yet inside the constructor.
        menuTextLP.leftMargin = menuTextMargin
        (guidLeft.layoutParams as ConstraintLayout.LayoutParams).guideBegin = contentPaddingLeft
        (guidRight.layoutParams as ConstraintLayout.LayoutParams).guideEnd = contentPaddingRight

        (line1.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = topML
        (line1.layoutParams as ViewGroup.MarginLayoutParams).rightMargin = topMR

        (line2.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = bottomML
        (line2.layoutParams as ViewGroup.MarginLayoutParams).rightMargin = bottomMR
        // line_view is a bit mask in which bit 1 shows the top line and bit 2 the bottom line. For
        // example, 3 shows both, 2 shows only the bottom line and the default 0 hides both.
        line1.visibility = if (showLine and 1 > 0) View.VISIBLE else View.GONE
        line2.visibility = if (showLine and 2 > 0) View.VISIBLE else View.GONE

        tvMenuText.text = menuText
        // Must run before recycle, since it reads further attributes from the same TypedArray.
        setupActiveText(a)
        a.recycle()
    }

    /**
     * Styles the hint text from its own attributes. Its color defaults to opaque gray.
     */
    private fun setupActiveText(a: TypedArray) {
        val menuActive = a.getString(R.styleable.LandMenuLayout_menu_active_text)
        val menuActiveColor = a.getColor(R.styleable.LandMenuLayout_menu_active_text_color, 0xFF888888.toInt())
        val menuActiveSize = a.getDimensionPixelSize(R.styleable.LandMenuLayout_menu_active_size, 0)
        val menuActiveMR = a.getDimensionPixelSize(R.styleable.LandMenuLayout_text_active_margin, 0)
        tvMenuHint.textColor = menuActiveColor
        if (menuActiveSize > 0) {
            tvMenuHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuActiveSize.toFloat())
        }
        val menuActiveLP = tvMenuHint.layoutParams as ConstraintLayout.LayoutParams
        // text_active_margin becomes the hint's right margin, or 0 if absent.
        menuActiveLP.rightMargin = menuActiveMR
        // A null or empty attribute leaves the text that the layout already gives the hint.
        if (!menuActive.isNullOrEmpty()) {
            tvMenuHint.text = menuActive
        }
    }

    fun setMenuText(text: String) {
        tvMenuText.setText(text)
    }

    fun setMenuHint(hint: String) {
        this.tvMenuHint.text = hint
    }

    /**
     * Reads the hint's current text, whether it came from the layout, the XML attribute or
     * setMenuHint.
     */
    val menuHint: CharSequence
        get() = tvMenuHint.text
}
