/*
 * Carries the new comment's id and the story's updated comment count.
 */
package com.alvitra.app

data class StoryCommentAddResponse(
    val status: String = "success",
    val comment_id: Int = 0,
    val comments_count: Int = 0
)
