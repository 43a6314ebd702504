/*
 * Pairs a status, defaulting to success, with an optional message.
 */
package com.alvitra.app

data class AdminChatSendResponse(
    val status: String = "success",
    val message: AdminChatMessageItem? = null
)
