/*
 * Holds three strings, x, y and addtess, compared by value as a data class.
 */
package com.valmetia.gaochi.model

data class Punch(val x: String, val y: String, val addtess: String)
