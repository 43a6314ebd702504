/*
 * Pairs a user id with an emoji for a message reaction; unlike ReactCommentRequest, the emoji has
 * no default and must be given.
 */
package com.alvitra.app

data class ReactMessageRequest(
    val user_id: Int,
    val emoji: String
)
