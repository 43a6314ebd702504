package com.alvitra.app

/**
 * Like call result: liked state, like count, own reaction and tallies, matching StoryItem's like
 * fields.
 */
data class StoryLikeResponse(
    val status: String,
    val liked: Boolean = false,
    val likes_count: Int = 0,
    val my_reaction: String? = null,
    val reaction_summary: List<StoryReactionSummary> = emptyList()
)
