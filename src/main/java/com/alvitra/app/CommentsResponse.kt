/*
 * Pairs a non-null status string with a list of Comment values.
 */
package com.alvitra.app

data class CommentsResponse(
    val status: String,
    val comments: List<Comment>
)
