/*
 * Holds one comment as an immutable value; the last six fields have defaults, so callers may omit
 * them when constructing one.
 */
package com.alvitra.app

/**
 * Generated equals and hashCode cover every field, including the reactions list.
 */
data class Comment(
    val id: Int,
    val user_id: Int,
    val post_id: Int,
    val parent_id: Int?,
    val content: String,
    val created_at: String,
    val is_hidden: Boolean,
    val edited: Boolean,
    val username: String,
    val reply_to_username: String? = null,
    val depth: Int = 0,
    val profile_image_url: String? = null,
    val reactions: List<MessageReaction> = emptyList(),
    val my_reaction: String? = null,
    val likes_count: Int = 0
)
