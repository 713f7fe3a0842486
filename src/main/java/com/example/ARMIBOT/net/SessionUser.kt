package com.example.ARMIBOT.net

/** 当前登录用户信息。 */
data class SessionUser(val id: Long, val username: String, val role: String)
