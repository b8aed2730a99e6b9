package com.valmetia.gaochi.model

/**
 * Data class, so equality and copies compare every field, including the mutable token.
 */
data class User(
    // ID
    val id: String,
    // 部门ID
    var departmentid: String,
    // 职责ID
    var positionid: String,
    // 编号
    var number: String,
    // 头像
    var pic: String,
    // 姓名
    var name: String,
    // 手机
    var phone: String?,
    // 公司
    var company: String,
    // 部门
    var department: String,
    // 职务
    var position: String,
    // 令牌
    var token: String,
    // 类型 2为首次登录用户
    var type: Int,
    // 当前服务器地址
    val http: String?,
) {
    /**
     *  是否是第一次登录
     */
    fun isFirstLogin(): Boolean {
        // Only type 2 counts as a first login; any other value, including 0, returns false.
        return type == 2
    }
}
