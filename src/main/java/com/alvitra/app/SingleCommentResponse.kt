/*
 * Pairs a status string with one Comment as an immutable data value.
 */
package com.alvitra.app

data class SingleCommentResponse(
    val status: String,
    val comment: Comment
)
