/*
 * Payload for posting a comment; content defaults to empty, image_url and parent_id are optional.
 */
package com.alvitra.app

data class LiveCommentRequest(
    val user_id: Int,
    val content: String = "",
    val image_url: String? = null,
    val parent_id: Int? = null
)
