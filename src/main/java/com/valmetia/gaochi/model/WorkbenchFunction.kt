/*
 * Holds one workbench function entry; only url may be null, and backticks allow the keyword do as
 * a property name.
 */
package com.valmetia.gaochi.model

data class WorkbenchFunction(
    val id: String,
    val name: String,
    val img: String,
    val url: String?,
    val is_show: String,
    val `do`: String
)
