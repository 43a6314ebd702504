/*
 * One live-room comment; parent_id and reply_to_username mark replies, and only likes_count and
 * liked_by_me can change in place.
 */
package com.alvitra.app

data class LiveCommentItem(
    val id: Int,
    val room_id: Int,
    val user_id: Int,
    val username: String = "",
    val profile_image_url: String? = null,
    val parent_id: Int? = null,
    val reply_to_username: String? = null,
    val content: String = "",
    val image_url: String? = null,
    var likes_count: Int = 0,
    var liked_by_me: Boolean = false,
    val is_host: Boolean = false,
    val is_room_admin: Boolean = false,
    val created_at: String? = null,
)
