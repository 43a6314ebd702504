/*
 * Body of a story like call: the user and an optional emoji.
 */
package com.alvitra.app

data class StoryLikeRequest(
    val user_id: Int,
    val emoji: String? = null
)
