/*
 * Response body carrying a status string and the returned post.
 */
package com.alvitra.app

data class PostDetailsResponse(
    val status: String,
    val post: Post
)
