/*
 * Server reply to adding a live comment; comment is null when absent.
 */
package com.alvitra.app

data class LiveCommentAddResponse(
    val status: String = "success",
    val comment: LiveCommentItem? = null,
)
