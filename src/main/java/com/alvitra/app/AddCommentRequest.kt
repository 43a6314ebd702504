package com.alvitra.app

/**
 * Snake_case property names are kept as is, matching the other request classes.
 */
data class AddCommentRequest(
    val user_id: Int,
    val post_id: Int,
    val content: String
)
