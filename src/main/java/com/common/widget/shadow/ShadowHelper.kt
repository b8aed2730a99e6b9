/*
 * setShadowBgForView builds the config from the Builder and installs a new ShadowDrawable as the
 * view's background. The drawable's paint carries both the fill colour and the shadow layer, and
 * the fill rectangle is recomputed in onBoundsChange whenever the view's size changes.
 */
package com.common.widget.shadow

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View

/** Gives views a rounded background that casts a blurred shadow. */
object ShadowHelper {

    @JvmStatic
    fun setShadowBgForView(view: View, builder: ShadowConfig.Builder) {
        // Paint shadows need software drawing.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // Each call builds a new config and drawable, so later changes to the Builder need another
        // call.
        view.background = ShadowDrawable(builder.build())
    }

    /** The fill is inset by the shadow's blur, so the shadow stays inside the view's bounds. */
    private class ShadowDrawable(private val config: ShadowConfig) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = config.color
            setShadowLayer(config.shadowRadius.toFloat(), 0f, config.offsetY.toFloat(), config.shadowColor)
        }
        private val rect = RectF()

        override fun onBoundsChange(bounds: Rect) {
            super.onBoundsChange(bounds)
            val inset = config.shadowRadius.toFloat()
            // For example, 200x100 bounds with shadowRadius 10 and offsetY 4 give a fill from
            // (10,10) to (190,86), which leaves room for the blur on every side and for the offset
            // below.
            rect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset - config.offsetY)
        }

        override fun draw(canvas: Canvas) {
            canvas.drawRoundRect(rect, config.radius.toFloat(), config.radius.toFloat(), paint)
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        /**
         * Translucent, because the rounded corners and the shadow leave pixels uncovered.
         */
        @Suppress("OVERRIDE_DEPRECATION")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
