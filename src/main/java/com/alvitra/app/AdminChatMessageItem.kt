/*
 * Holds one chat message; every field but id has a default, so a bare message is admin-sent,
 * text-typed, empty, unread and unedited.
 */
package com.alvitra.app

data class AdminChatMessageItem(
    val id: Int,
    val user_id: Int = 0,
    val sender_type: String = "admin",
    val title: String? = null,
    val message_type: String = "text",
    val content: String = "",
    val audio_url: String? = null,
    val audio_duration: Int = 0,
    val image_url: String? = null,
    val is_edited: Boolean = false,
    val is_read_by_user: Boolean = false,
    val is_read_by_admin: Boolean = false,
    val created_at: String? = null
)
