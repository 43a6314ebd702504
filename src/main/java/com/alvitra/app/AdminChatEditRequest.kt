package com.alvitra.app

/**
 * The new text of a message the user wrote in the admin chat.
 */
data class AdminChatEditRequest(
    val user_id: Int,
    val content: String
)
