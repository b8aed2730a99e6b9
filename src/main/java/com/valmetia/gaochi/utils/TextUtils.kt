/*
 * Checks strings for being non-empty and for parsing as a JSON object.
 */
package com.valmetia.gaochi.utils

import org.json.JSONException
import org.json.JSONObject

object TextUtils {

    /**
     * Whether the text is a JSON object.
     */
    fun isJSON(str: String?): Boolean {
        if (str.isNullOrEmpty()) return false
        return try {
            // The constructor throws for arrays too, so "[1]" gives false.
            JSONObject(str)
            true
        } catch (e: JSONException) {
            false
        }
    }

    fun isNotEmpty(str: String?): Boolean = !str.isNullOrEmpty()
}
