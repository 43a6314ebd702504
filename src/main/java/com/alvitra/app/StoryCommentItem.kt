/*
 * One story comment with its author details; parent_id links a reply to its comment.
 */
package com.alvitra.app

data class StoryCommentItem(
    val id: Int,
    val story_id: Int,
    val user_id: Int,
    val parent_id: Int? = null,
    val content: String,
    val created_at: String? = null,
    val username: String? = null,
    val profile_image_url: String? = null,
    val reply_to_username: String? = null
)
