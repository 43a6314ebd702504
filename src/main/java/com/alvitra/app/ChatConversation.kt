/*
 * Conversation row; profile image, last message and its time may be null.
 */
package com.alvitra.app

data class ChatConversation(
    val id: Int,
    val status: String,
    val requested_by: Int,
    val other_id: Int,
    val other_name: String,
    val other_profile_image: String? = null,
    val unread_count: Int,
    val last_message: String?,
    val last_message_at: String?
)
