package com.alvitra.app

/**
 * The user's reply to an admin message.
 */
data class AdminMessageReplyRequest(
    val user_id: Int,
    val body: String
)
