/*
 * Holds one optional, reassignable work date and one optional, reassignable conference.
 */
package com.valmetia.gaochi.model

data class ScheduleModel(var workDate: WorkDate?, var conference: Conference?)
