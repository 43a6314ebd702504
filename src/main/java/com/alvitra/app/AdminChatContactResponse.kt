package com.alvitra.app

/**
 * request_note is the note the server stored (empty when it sent none); system_message is the
 * notice added to the thread, when there is one.
 */
data class AdminChatContactResponse(
    val status: String = "success",
    val request_note: String = "",
    val system_message: AdminChatMessageItem? = null
)
