package com.alvitra.app

/**
 * Only the HTTP status is checked by the caller.
 */
data class AdminMessageReplyResponse(
    val status: String = "success"
)
