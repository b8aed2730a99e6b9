/*
 * Collects the string constants that serve as keys or identifiers shared across the app, so
 * callers use one name instead of repeating literals. Each is a const val, so its value is inlined
 * at compile time wherever it is used. Changing a value therefore changes the key that every user
 * reads and writes.
 */
package com.valmetia.gaochi.model

object Keys {
    const val PAGE_TYPE = "page_type"
    const val WORKBENCH = "workbench"
    const val RES_ID = "res_id"
    const val REFRESH_VIEW = "refresh_view"
    const val SALARY_ID = "salary_id"
    const val COMPANY = "company"
    const val CONTACT = "contact"
    const val DEPARTMENT_NAME = "department_name"
    const val DEPARTMENT_ID = "department_id"
    const val CONTACT_ID = "contact_id"
    const val LINKER = "linker"
    const val IS_AGREEMENT = "is_agreement"
    const val LAST_KNOW_LOCATION = "last_know_location"
    /**
     * Unlike the other values, this one is upper case, and key lookups match case exactly.
     */
    const val BD_LOCATION = "BD_LOCATION"
    const val USER_TOKEN = "user_token"
    const val LOGIN_USER = "login_user"
    const val DOMAIN = "domain"
    const val LAST_LOGIN_TIME = "last_login_time"
    const val AD_URL = "ad_url"
    const val AD = "ad"
    const val SYS_MSG_TYPE = "sys_msg_type"
    const val NEW_MEETING_NUMBER = "new_meeting_number"
    const val DIAL_MODE = "dial_mode"
    const val RECENT_CALL = "recent_call"
    const val MEETING_HISTORY = "meeting_history"
    const val SEARCH_HISTORY = "search_history"
    const val PREVIEW_URL = "preview_url"
    const val READ_COUNT = "read_count"
    const val UNREAD_COUNT = "unread_count"
    const val ABOUT_DATA = "about_data"
    const val EVENT_REFRESH = "event_refresh"
    const val H5_PAGE_LINKER = "h5_page_linker"
    const val H5_TITLE = "h5_title"
}
