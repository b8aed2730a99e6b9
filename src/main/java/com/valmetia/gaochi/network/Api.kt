/*
 * Declares the Retrofit endpoints the app calls on its backend: login and account changes, version
 * checks, the workbench, attendance, notices and messages, salary, about, and the company
 * directory. Each method only builds a Call, and nothing is sent until the caller executes or
 * enqueues it. Most endpoints post form fields. Several share one script and are told apart by the
 * 'do' field, whose default selects the action, so callers normally pass only the data fields.
 * Every reply is wrapped in Response with the payload type given per method.
 */
package com.valmetia.gaochi.network

import com.valmetia.gaochi.model.About
import com.valmetia.gaochi.model.Ad
import com.valmetia.gaochi.model.AttendanceData
import com.valmetia.gaochi.model.AttendanceStatistic
import com.valmetia.gaochi.model.CommonMessage
import com.valmetia.gaochi.model.Contact
import com.valmetia.gaochi.model.ContactList
import com.valmetia.gaochi.model.Department
import com.valmetia.gaochi.model.DocumentMessage
import com.valmetia.gaochi.model.FileUpload
import com.valmetia.gaochi.model.H5PageLinker
import com.valmetia.gaochi.model.HomeSysMessage
import com.valmetia.gaochi.model.IdCard
import com.valmetia.gaochi.model.LastNotice
import com.valmetia.gaochi.model.NPage
import com.valmetia.gaochi.model.NewsBaseInfo
import com.valmetia.gaochi.model.NoticeMessage
import com.valmetia.gaochi.model.NoticeStatistics
import com.valmetia.gaochi.model.Page
import com.valmetia.gaochi.model.Response
import com.valmetia.gaochi.model.Salary
import com.valmetia.gaochi.model.Schedule
import com.valmetia.gaochi.model.SysMsgList
import com.valmetia.gaochi.model.SystemNotice
import com.valmetia.gaochi.model.User
import com.valmetia.gaochi.model.Version
import com.valmetia.gaochi.model.WorkFlowMessage
import com.valmetia.gaochi.model.WorkbenchFunction

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Retrofit builds the implementation of this interface. A path starting with '/' replaces the base
 * URL's path, while one without it, such as 'app/version.php', is appended to the base URL's path,
 * so the two groups can reach different directories.
 */
interface Api {
    //消息数量统计
    @FormUrlEncoded
    @POST("/app/message/notice.php")
    fun noticeCount(
        @Field("user_id") uid : String,
        @Field("type") type : String = "all_count"
    ) : Call<Response<NoticeStatistics>>

    //登录/用户相关
    @FormUrlEncoded
    @POST("/app/login.php")
    fun login(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("do") func : String = "login")
    : Call<Response<User>>

    /**
     * Shares the 'phone_code' action with loginByCaptcha: this call carries only the phone and
     * that one adds the code, so the fields sent are what tells the two requests apart.
     */
    @FormUrlEncoded
    @POST("/app/login.php")
    fun sendCaptcha(
        @Field("phone") phone: String,
        @Field("do") func : String = "phone_code")
    : Call<Response<Any>>

    /**
     * Same action as sendCaptcha, but declared to return a User, as password login does.
     */
    @FormUrlEncoded
    @POST("/app/login.php")
    fun loginByCaptcha(
        @Field("phone") phone: String,
        @Field("code") code: String,
        @Field("do") func : String = "phone_code")
    : Call<Response<User>>

    /**
     * Sets a password by account 'id' with action 'pwd', whereas updatePassword keys on 'user_id'
     * and uses 'upwd'.
     */
    @FormUrlEncoded
    @POST("/app/login.php")
    fun setPassword(
        @Field("id") id: String,
        @Field("password") password: String,
        @Field("do") func : String = "pwd")
    : Call<Response<Any>>

    /**
     * Retrofit omits a form field whose value is null, so a null url sends the request with only
     * id and do.
     */
    @FormUrlEncoded
    @POST("/app/login.php")
    //上传头像
    fun updateAvatar(
        @Field("id") id: String,
        @Field("url") url: String?,
        @Field("do") func : String = "portrait")
    : Call<Response<Any>>

    /**
     * A null name is left out of the form body in the same way as updateAvatar's url.
     */
    @FormUrlEncoded
    @POST("/app/login.php")
    //上传用户名
    fun updateUsername(
        @Field("id") id: String,
        @Field("name") name: String?,
        @Field("do") func : String = "username")
    : Call<Response<Any>>

    /**
     * The payload is declared as Any, so no typed data comes back beyond the Response wrapper.
     */
    @FormUrlEncoded
    @POST("/app/login.php")
    //上传密码
    fun updatePassword(
        @Field("user_id") uid: String,
        @Field("password") password: String,
        @Field("do") func : String = "upwd")
    : Call<Response<Any>>

    /**
     * Carries only the action field, and no user id is sent.
     */
    @FormUrlEncoded
    @POST("/app/login.php")
    //获取登录后的H5页面的基础url
    fun getH5PageLinker(
        @Field("do") func : String = "url")
    : Call<Response<H5PageLinker>>

    /**
     * Likewise sends no user id; only the 'logout' action goes out in the body.
     */
    @FormUrlEncoded
    @POST("/app/login.php")
    //登出
    fun logout(
        @Field("do") func : String = "logout")
    : Call<Response<Any>>

    /**
     * No default action field is added here, so every part, including any plain form value, must
     * be built by the caller as a MultipartBody.Part, and parts go out in list order.
     */
    @Multipart
    @POST("/app/login.php")
    //上传文件
    fun uploadFile(
        @Part partList: List<MultipartBody.Part>)
    : Call<Response<FileUpload>>

    @FormUrlEncoded
    @POST("/app/login.php")
    //获取身份卡信息
    fun idCard(
        @Field("user_id") uid: String,
        @Field("do") func : String = "id_card")
    : Call<Response<IdCard>>



    //工作/业务相关
    @FormUrlEncoded
    @POST("app/version.php")
    //检测是否有更新版本
    fun version(
        @Field("version_num") versionNum: String,
        @Field("version_system") versionSystem: String = "1",
        @Field("do") func : String = "checkVersion")
    : Call<Response<Version>>

    /**
     * Pages through versions with the same version_system default of '1' as version. The page
     * number is sent as a string, so the caller formats it.
     */
    @FormUrlEncoded
    @POST("app/version.php")
    //查看所有版本
    fun versionList(
        @Field("page") page: String,
        @Field("version_system") versionSystem: String = "1",
        @Field("do") func : String = "versionList")
    : Call<Response<Page<Version>>>


    /**
     * The payload is a bare list rather than a Page, and no paging field is sent.
     */
    @FormUrlEncoded
    @POST("app/workbench.php")
    //获取工作台功能列表
    fun workbench(
        @Field("user_id") uid: String,
        @Field("do") func : String = "list")
    : Call<Response<List<WorkbenchFunction>>>

    /**
     * Every data field is a required non-null string. imgs is one field, so any image references
     * travel in that single value.
     */
    @FormUrlEncoded
    @POST("app/opinion.php")
    //发布意见反馈
    fun postOpinion(
        @Field("title") title: String,
        @Field("user_id") uid: String,
        @Field("comment") comment: String,
        @Field("contact") contact: String,
        @Field("label") label: String,
        @Field("imgs") imgs: String,
        @Field("do") func : String = "add")
    : Call<Response<Any>>

    /**
     * Posts to the same notice.php as noticeCount and sets both 'do' and 'type'. Here 'type' is
     * 'news', while noticeCount sends 'all_count' in it.
     */
    @FormUrlEncoded
    @POST("/app/message/notice.php")
    fun getNewsNotice(
        @Field("user_id") uid: String,
        @Field("do") func: String = "index",
        @Field("type") type: String = "news"
    ) : Call<Response<NewsBaseInfo>>

    /**
     * Unlike getNewsNotice, no 'do' field is sent; the 'index' value travels in 'type' instead.
     */
    @FormUrlEncoded
    @POST("/app/message/notice.php")
    fun getCommonNotice(
        @Field("user_id") uid: String,
        @Field("type") type: String = "index") : Call<Response<CommonMessage>>

    /**
     * Among the notice.php calls, only this one has no default for type, so the caller picks the
     * category. Page '1' with limit '10' asks for the first ten entries.
     */
    @FormUrlEncoded
    @POST("/app/message/notice.php")
    fun allNotice(
        @Field("user_id") uid: String,
        @Field("type") type: String,
        @Field("page") page: String = "1",
        @Field("limit") limit: String = "10",
        @Field("do") func: String = "list") : Call<Response<Page<SystemNotice>>>


    /**
     * Sends user_id and fileid to the attendance script under action 'addreadlog'.
     */
    @FormUrlEncoded
    @POST("app/attendance.php")
    //阅读公司规章制度后回调
    fun readRule(
        @Field("user_id") uid: String,
        @Field("fileid") fileid: String,
        @Field("do") func : String = "addreadlog")
    : Call<Response<Any>>

    /**
     * All seven data fields are mandatory strings. The user goes in 'uid', not 'user_id', and
     * gpsxy is a single string, so the caller formats the location and both times before the call.
     */
    @FormUrlEncoded
    @POST("app/attendance.php")
    //签到打卡
    fun punch(
        @Field("uid") id: String,
        @Field("gpsxy") gpsxy: String,
        @Field("gpsaddress") gpsaddress: String,
        @Field("note") note: String,
        @Field("attendanceid") attendanceid: String,
        @Field("a_time") aTime: String,
        @Field("d_time") dTime: String,
        @Field("do") func : String = "attendanceadd")
    : Call<Response<Any>>

    /**
     * The only call here that sends a token field, next to the account id under 'id'.
     */
    @FormUrlEncoded
    @POST("app/attendance.php")
    //获取考勤数据
    fun attendanceData(
        @Field("id") id: String,
        @Field("token") token: String,
        @Field("do") func : String = "attendancenstalled")
    : Call<Response<AttendanceData>>

    /**
     * Sends the user as 'uid' plus a time string, and the result is one AttendanceStatistic, not a
     * list.
     */
    @FormUrlEncoded
    @POST("app/attendance.php")
    //全年的打卡记录
    fun attendanceStatistic(
        @Field("uid") id: String,
        @Field("time") time: String,
        @Field("do") func : String = "attendancelist")
    : Call<Response<AttendanceStatistic>>

    /**
     * Same newNotice.php script as getNoticeList, getDocsList and getWorkFlowList, but with action
     * 'all' and no paging fields.
     */
    @FormUrlEncoded
    @POST("app/newNotice.php")
    //获取首页公告列表
    fun lastNotice(
        @Field("user_id") uid: String,
        @Field("do") func: String = "all",
    ) : Call<Response<List<LastNotice>>>

    /**
     * A successful response with no data is rejected by DeferredCallback, so callers get a value.
     */
    @FormUrlEncoded
    @POST("app/aatp5/public/index.php/message/Notices/systemMessage")
    fun homeSysMessage(
        @Field("uid") uid: String,
    ) : Call<Response<HomeSysMessage>>

    /**
     * Uses pageIndex and pageSize rather than page and limit. The defaults ask for the first page
     * of ten, and type '0' is sent unless overridden.
     */
    @FormUrlEncoded
    @POST("app/aatp5/public/index.php/message/Notices/messageList")
    fun sysMsgList(
        @Field("uid") uid: String,
        @Field("type") type: String = "0",
        @Field("pageIndex") pageIndex: String = "1",
        @Field("pageSize") pageSize: String = "10",
    ) : Call<Response<SysMsgList>>

    /**
     * The only GET endpoint: the action travels in the query string and there is no form body.
     */
    @GET("work/staff.php")
    fun advert(
       @Query("do") func : String = "advertapp"
    ) : Call<Response<Ad>>

    /**
     * Paged by page alone, with no limit field, and the payload is a plain list.
     */
    @FormUrlEncoded
    @POST("new_wage/wage.php")
    fun salaryList(
        @Field("user_id") uid: String,
        @Field("page") page: String = "1",
        @Field("do")func : String = "wage_list"
    ) : Call<Response<List<Salary>>>

    /**
     * Replies are wrapped in NPage, a different paging type from the Page used by versionList,
     * allNotice and search.
     */
    @FormUrlEncoded
    @POST("app/about.php")
    fun aboutUs(
        @Field("user_id") uid: String,
        @Field("page") page: String = "1",
        @Field("do")func : String = "list"
    ) : Call<Response<NPage<About>>>



    //消息模块
    @FormUrlEncoded
    @POST("/app/message/register.php")
    fun register(
        @Field("user_id") uid: String,
        @Field("registration_id") registrationId: String?)
    : Call<Response<Any>>

    /**
     * keywords is sent as 'title'. Its default empty string is still sent, whereas passing null
     * drops the field entirely.
     */
    @FormUrlEncoded
    @POST("app/newNotice.php")
    fun getNoticeList(
        @Field("type") type: String,
        @Field("user_id") uid: String,
        @Field("news_type") newsType: String,
        @Field("page") page: String = "1",
        @Field("title") keywords: String? = "",
        @Field("limit") limit: String = "10",
        @Field("do") func: String = "news") : Call<Response<List<NoticeMessage>>>

    /**
     * Same parameters as getNoticeList except that news_type is absent, with action 'apps'.
     */
    @FormUrlEncoded
    @POST("app/newNotice.php")
    fun getDocsList(
        @Field("type") type: String,
        @Field("user_id") uid: String,
        @Field("page") page: String = "1",
        @Field("title") keywords: String? = "",
        @Field("limit") limit: String = "10",
        @Field("do") func: String = "apps") : Call<Response<List<DocumentMessage>>>

    /**
     * A different route with no type or do field; the other parameters match getDocsList.
     */
    @FormUrlEncoded
    @POST("app/aatp5/public/index.php/message/message/appSaTy")
    fun getAllDocsList(
        @Field("user_id") uid: String,
        @Field("page") page: String = "1",
        @Field("title") keywords: String? = "",
        @Field("limit") limit: String = "10") : Call<Response<List<DocumentMessage>>>


    /**
     * Action 'work' on newNotice.php; the parameters are otherwise identical to getDocsList.
     */
    @FormUrlEncoded
    @POST("app/newNotice.php")
    fun getWorkFlowList(
        @Field("type") type: String,
        @Field("user_id") uid: String,
        @Field("page") page: String = "1",
        @Field("title") keywords: String? = "",
        @Field("limit") limit: String = "10",
        @Field("do") func: String = "work") : Call<Response<List<WorkFlowMessage>>>


    //企业通讯录
    @FormUrlEncoded
    @POST("/app/mail.php")
    fun search(
        @Field("name") name: String,
        @Field("page") page : String = "1",
        @Field("do") func: String = "search_new")
    : Call<Response<Page<Contact>>>

    /**
     * contactList and newContactList differ only in the action, 'list' versus 'newlist'. Both key
     * on 'id' and return ContactList.
     */
    @FormUrlEncoded
    @POST("/app/mail.php")
    fun contactList(
        @Field("id") id: String,
        @Field("do") func: String = "list")
    : Call<Response<ContactList>>

    @FormUrlEncoded
    @POST("/app/mail.php")
    fun newContactList(
        @Field("id") id: String,
        @Field("do") func: String = "newlist")
    : Call<Response<ContactList>>

    /**
     * Sends the caller's uid and the contact's cid with action 'phone', and the payload is
     * untyped.
     */
    @FormUrlEncoded
    @POST("/app/mail.php")
    fun contactRecentCall(
        @Field("uid") uid: String,
        @Field("cid") cid: String,
        @Field("do") func: String = "phone")
    : Call<Response<Any>>

    /**
     * Returns a Schedule for the given id and time string.
     */
    @FormUrlEncoded
    @POST("/app/mail.php")
    fun workdate(
        @Field("id") id: String,
        @Field("time") time: String,
        @Field("do") func: String = "workdate")
    : Call<Response<Schedule>>

    /**
     * Sends nothing but the action, so no user or id narrows the request.
     */
    @FormUrlEncoded
    @POST("/app/mail.php")
    fun contactDepartment(
        @Field("do") func: String = "department")
    : Call<Response<List<Department>>>

    /**
     * The form key is 'departementid', the same key newContactDepartment sends.
     */
    @FormUrlEncoded
    @POST("/app/mail.php")
    fun contactDepartmentMembers(
        @Field("departementid") departementid: String,
        @Field("do") func: String = "departmentList")
    : Call<Response<List<Contact>>>

    /**
     * Sends the same departementid key under action 'newdepartmentList' and returns a ContactList
     * instead of a bare list of Contact.
     */
    @FormUrlEncoded
    @POST("/app/mail.php")
    fun newContactDepartment(
        @Field("departementid") id: String,
        @Field("do") func: String = "newdepartmentList",
    ) : Call<Response<ContactList>>

}
