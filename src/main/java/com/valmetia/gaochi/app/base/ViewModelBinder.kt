/*
 * Base for binders tied to one item view, resolving Finder lookups within that view.
 */
package com.valmetia.gaochi.app.base

import android.view.View

import com.common.widget.components.Finder

abstract class ViewModelBinder<in T>(val itemView: View) : ModelBinder<T>, Finder {

    /**
     * This method's T shadows the class's T; the search covers only itemView and its descendants.
     */
    override fun <T : View> findView(resId: Int): T = itemView.findViewById(resId)
}
