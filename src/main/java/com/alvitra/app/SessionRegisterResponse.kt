/*
 * Holds a status string, a session token and an integer session id.
 */
package com.alvitra.app

data class SessionRegisterResponse(
    val status: String,
    val session_token: String,
    val session_id: Int
)
