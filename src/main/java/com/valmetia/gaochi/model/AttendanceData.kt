/*
 * Groups a User and a Nstalled with an Attendance that may be null.
 */
package com.valmetia.gaochi.model

data class AttendanceData(val user: User, val nstalled: Nstalled, val attendance: Attendance?)
