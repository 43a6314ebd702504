/*
 * Bundles a status, a message and a post_id, none of which may be null.
 */
package com.alvitra.app

data class CreatePostResponse(
    val status: String,
    val message: String,
    val post_id: Int
)
