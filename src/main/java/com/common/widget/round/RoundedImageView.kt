package com.common.widget.round

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.common.widget.R

/**
 * An ImageView drawn inside rounded corners of riv_corner_radius; without that attribute it is
 * drawn as a circle (an oval on a non-square view), as avatars are.
 */
class RoundedImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private val cornerRadius: Float
    private val clip = Path()
    private val bounds = RectF()

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView)
        // -1 marks a missing attribute. Any negative value draws an oval, and 0 gives square
        // corners.
        cornerRadius = a.getDimension(R.styleable.RoundedImageView_riv_corner_radius, -1f)
        a.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        // Rebuilt on every draw, so the clip follows size changes.
        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
        clip.reset()
        if (cornerRadius < 0) clip.addOval(bounds, Path.Direction.CW)
        else clip.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW)
        // Restoring the count limits the clip to the image's own drawing.
        val count = canvas.save()
        canvas.clipPath(clip)
        super.onDraw(canvas)
        canvas.restoreToCount(count)
    }
}
