package com.valmetia.gaochi.ui.message

import com.valmetia.gaochi.ui.base.BaseListFragment

/**
 * A list page of ReadableMessageActivity that its search box narrows by keywords.
 */
abstract class SearchableFragment : BaseListFragment() {

    /**
     * Reloads the list from page 1 with the given keywords ("" for all).
     */
    abstract fun updateKeywords(keywords: String)
}
