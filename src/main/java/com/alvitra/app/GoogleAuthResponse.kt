package com.alvitra.app

/**
 * Response from Google sign-in.
 */
data class GoogleAuthResponse(
    val status: String = "success",
    val message: String = "",
    val is_new_user: Boolean = false,
    val user: UserInfo,
    val session_token: String? = null,
    val session_id: Int? = null
)
