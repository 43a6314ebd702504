/*
 * Describes a queued user action; each construction without explicit values gets a fresh random
 * UUID and current-millisecond timestamp.
 */
package com.alvitra.app

data class PendingAction(
    val id: String = java.util.UUID.randomUUID().toString(),
    val type: String,
    val userId: Int,
    val postId: Int = 0,
    val parentCommentId: Int = 0,
    val content: String = "",
    val replyToUsername: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
