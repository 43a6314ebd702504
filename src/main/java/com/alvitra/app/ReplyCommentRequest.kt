/*
 * Request body holding user, text and parent id for a comment reply.
 */
package com.alvitra.app

data class ReplyCommentRequest(
    val user_id: Int,
    val content: String,
    val parent_id: Int
)
