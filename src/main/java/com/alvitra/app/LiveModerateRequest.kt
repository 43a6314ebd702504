/*
 * Carries one moderation action from an actor user to a target user.
 */
package com.alvitra.app

data class LiveModerateRequest(
    val actor_id: Int,
    val target_user_id: Int,
    val action: String
)
