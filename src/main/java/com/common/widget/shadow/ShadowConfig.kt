/*
 * The values are copied from the Builder into read-only properties when build() runs, so changing
 * the Builder afterwards leaves an already built config as it was.
 */
package com.common.widget.shadow

/** What a shadowed background looks like: fill colour and corner radius, shadow colour, blur and downward offset (px). */
class ShadowConfig private constructor(builder: Builder) {
    val radius = builder.radius
    val color = builder.color
    val offsetY = builder.offsetY
    val shadowRadius = builder.shadowRadius
    val shadowColor = builder.shadowColor

    class Builder {
        /**
         * A radius of 0 gives square corners, and a shadowRadius of 0 draws no shadow.
         */
        internal var radius = 0
        /**
         * Opaque white fill by default.
         */
        internal var color = 0xFFFFFFFF.toInt()
        internal var offsetY = 0
        internal var shadowRadius = 0
        /**
         * The default shadow is black with alpha 0x33, about 20% opacity.
         */
        internal var shadowColor = 0x33000000

        fun setRadius(radius: Int) = apply { this.radius = radius }
        fun setColor(color: Int) = apply { this.color = color }
        fun setOffsetY(offsetY: Int) = apply { this.offsetY = offsetY }
        fun setShadowRadius(shadowRadius: Int) = apply { this.shadowRadius = shadowRadius }
        fun setShadowColor(shadowColor: Int) = apply { this.shadowColor = shadowColor }
        fun build() = ShadowConfig(this)
    }
}
