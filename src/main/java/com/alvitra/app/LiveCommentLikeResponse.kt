/*
 * Reply to a comment like request: resulting liked state and like count.
 */
package com.alvitra.app

data class LiveCommentLikeResponse(
    val status: String = "success",
    val liked: Boolean = false,
    val likes_count: Int = 0,
)
