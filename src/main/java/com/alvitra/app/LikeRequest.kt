/*
 * Request body for liking a post, with an optional emoji.
 */
package com.alvitra.app

data class LikeRequest(
    val user_id: Int,
    val post_id: Int,
    val emoji: String? = null
)
