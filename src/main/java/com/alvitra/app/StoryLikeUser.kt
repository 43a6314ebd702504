/*
 * One user who reacted to a story; emoji defaults to a heart, and only is_following is mutable.
 */
package com.alvitra.app

data class StoryLikeUser(
    val user_id: Int,
    val username: String? = null,
    val user_handle: String? = null,
    val profile_image_url: String? = null,
    val emoji: String = "❤️",
    val liked_at: String? = null,
    var is_following: Boolean = false,
    val is_self: Boolean = false
)
