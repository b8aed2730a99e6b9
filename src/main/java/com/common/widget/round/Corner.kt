/*
 * Source-only int annotation that limits parameters to four corner constants, numbered clockwise
 * from top-left starting at zero. Lint checks it, and it is not kept after compilation.
 */
package com.common.widget.round

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@IntDef(Corner.TOP_LEFT, Corner.TOP_RIGHT, Corner.BOTTOM_RIGHT, Corner.BOTTOM_LEFT)
@Retention(AnnotationRetention.SOURCE)
annotation class Corner {
    companion object {
        const val TOP_LEFT = 0
        const val TOP_RIGHT = 1
        const val BOTTOM_RIGHT = 2
        const val BOTTOM_LEFT = 3
    }
}
