/*
 * A VideoView that fills whatever size its parent offers and plays a URI on a loop, swallowing
 * playback errors.
 */
package com.valmetia.gaochi.widget

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.VideoView

/**
 * 全屏VideoView
 */
class FullScreenVideoView : VideoView {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : this(context, null)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        //铺满父容器给定的宽高
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // Discards the size super.onMeasure chose and uses the full width and height offered by
        // the parent.
        setMeasuredDimension(width, height)
    }

    fun playVideo(uri: Uri) {
        setVideoURI(uri)
        start()
        setOnPreparedListener { mp -> mp.isLooping = true }
        // Returning true marks the error as handled, so the default error dialog is not shown.
        setOnErrorListener { _, _, _ -> true }
    }
}
