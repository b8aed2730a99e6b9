/*
 * Holds one immutable group of named string values in a single data class, with no logic of its
 * own, so callers build it once and read whichever fields they need.
 */
package com.valmetia.gaochi.model

/**
 * Every parameter is a required non-null String with no default, so construction must supply all
 * of them. Because they share one type, a swapped argument still compiles. Equality, hashing and
 * copy() cover every field.
 */
data class H5PageLinker(
    val myInformation:String,
    val journal:String,
    val attendance:String,
    val approval:String,
    val system:String,
    val knowledge:String,
    val book:String,
    val setup:String,
    val schedule:String,
    val schedulelist:String,
    val notice:String,
    val announcement:String,
    val meeting:String,
    val approvallist:String,
    val workbenchmeetingllist:String,
    val announcementlist:String,
    val schedulemeetingllist:String,
    val noticelist:String,
    val registration:String,
    val documents:String,
    val about:String,
    val vote: String,
    val partyAffairs: String,
    val newsDetail: String,
    val approvalInfo: String,
    val handleDetail: String,
    val readyDetail: String,
    val myDocDetail: String,
    val MonitorDetail: String,
    val meetingDetail: String,
    val approvalMeeting: String,
    val detailInfo: String,
    val noticeDetail: String,
    val noticeDetailList: String,
    val salary: String,
    val messageDetailCar: String,
    val messageCar: String,
    val approvalDetail: String,
)
