/*
 * Groups a schedule's work dates and conferences as two separate lists.
 */
package com.valmetia.gaochi.model

data class Schedule(val workdate: List<WorkDate>, val conference: List<Conference>)
