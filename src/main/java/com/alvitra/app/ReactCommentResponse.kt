/*
 * Reports the result of a comment reaction; every field except status falls back to an empty or
 * zero default.
 */
package com.alvitra.app

data class ReactCommentResponse(
    val status: String,
    val action: String = "",
    val reactions: List<MessageReaction> = emptyList(),
    val likes_count: Int = 0,
    val my_reaction: String? = null
)
