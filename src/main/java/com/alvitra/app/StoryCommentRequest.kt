/*
 * Body sent to post a story comment, optionally as a reply via parent_id.
 */
package com.alvitra.app

data class StoryCommentRequest(
    val user_id: Int,
    val content: String,
    val parent_id: Int? = null
)
