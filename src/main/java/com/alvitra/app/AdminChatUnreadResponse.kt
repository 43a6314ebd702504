package com.alvitra.app

/**
 * Admin chat messages the user has not read yet; 0 when the key is missing.
 */
data class AdminChatUnreadResponse(
    val status: String = "success",
    val unread_count: Int = 0
)
