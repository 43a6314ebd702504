package com.alvitra.app

// Login response with session token support
data class LoginResponse(
    val status: String,
    val user: UserInfo,
    val session_token: String? = null,
    val session_id: Int? = null
)
