/*
 * Pairs a user id with an emoji reacting to a comment; the emoji defaults to a heart.
 */
package com.alvitra.app

data class ReactCommentRequest(
    val user_id: Int,
    val emoji: String = "❤️"
)
