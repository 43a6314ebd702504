/*
 * One page of story likes, with a total, offset/limit paging, has_more and per-emoji counts. The
 * defaults give an empty page of twenty.
 */
package com.alvitra.app

data class StoryLikesListResponse(
    val status: String = "success",
    val likes: List<StoryLikeUser> = emptyList(),
    val total: Int = 0,
    val offset: Int = 0,
    val limit: Int = 20,
    val has_more: Boolean = false,
    val reaction_summary: List<StoryReactionSummary> = emptyList()
)
