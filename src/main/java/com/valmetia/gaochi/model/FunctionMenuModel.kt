package com.valmetia.gaochi.model

/**
 * 功能菜单: the title under the cell and its icon (a drawable resource id).
 */
data class FunctionMenuModel(val title: String, val icon: Int)
