/*
 * Carries a like result's status and action; absent reaction fields fall back to false, null or
 * empty.
 */
package com.alvitra.app

data class LikeResponse(
    val status: String,
    val action: String,
    val is_liked_by_me: Boolean = false,
    val my_reaction: String? = null,
    val likes_count: Int? = null,
    val reaction_summary: List<StoryReactionSummary> = emptyList()
)
