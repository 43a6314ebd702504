/*
 * Holds a reply listing a story's comments; when fields are absent, the status defaults to
 * "success" and the list is empty.
 */
package com.alvitra.app

data class StoryCommentsResponse(
    val status: String = "success",
    val comments: List<StoryCommentItem> = emptyList()
)
