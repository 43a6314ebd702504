/*
 * Server reply to a code check, optionally carrying the user and a session token.
 */
package com.alvitra.app

data class VerifyResponse(
    val status: String,
    val message: String,
    val user: UserInfo? = null,
    val session_token: String? = null,
    val session_id: Int? = null
)
