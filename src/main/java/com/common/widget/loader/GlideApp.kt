package com.common.widget.loader

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/** The library's entry to Glide: plain Glide, whose request builders carry all the options. */
object GlideApp {

    /**
     * Same as Glide.with: requests follow the lifecycle of the given context.
     */
    @JvmStatic
    fun with(context: Context): RequestManager = Glide.with(context)
}
