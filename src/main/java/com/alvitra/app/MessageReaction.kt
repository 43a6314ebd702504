package com.alvitra.app

/**
 * Holds one emoji with its count and a user id list, which is empty by default.
 */
data class MessageReaction(
    val emoji: String,
    val count: Int,
    val user_ids: List<Int> = emptyList()
)
