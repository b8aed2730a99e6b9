package com.common.widget

internal class ViewState {
    /**
     * Current x coordinate of button
     */
    internal var buttonX = 0f

    /**
     * Color of the current check state
     */
    internal var checkStateColor = 0

    /**
     * Color component for checked line
     */
    internal var checkedLineColor = 0

    /**
     * Rounded corners radius of root view
     */
    internal var radius = 0f

    /**
     * Copies every field from source; any new field added here needs a line in this method as
     * well.
     */
    fun copy(source: ViewState) {
        buttonX = source.buttonX
        checkStateColor = source.checkStateColor
        checkedLineColor = source.checkedLineColor
        radius = source.radius
    }
}
