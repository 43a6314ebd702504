/*
 * Holds one notification as immutable data; conversation_id, actor_id, actor_avatar,
 * admin_message_id and story_id default to null when omitted.
 */
package com.alvitra.app

data class Notification(
    val id: Int,
    val type: String,
    val message: String,
    val post_id: Int?,
    val comment_id: Int?,
    val conversation_id: Int? = null,
    val actor_id: Int? = null,
    val is_read: Boolean,
    val created_at: String,
    val actor_username: String?,
    val actor_avatar: String? = null,
    val admin_message_id: Int? = null,
    val story_id: Int? = null
)
