/*
 * Membership, role, moderation and relay state; every field defaults to false or null, so an empty
 * instance means no membership, role or relay assignment.
 */
package com.alvitra.app

data class LiveMeState(
    val is_member: Boolean = false,
    val role: String? = null,
    val is_host: Boolean = false,
    val is_room_admin: Boolean = false,
    val is_comment_banned: Boolean = false,
    val hand_raised: Boolean = false,
    val relay_parent_id: Int? = null,
    val backup_relay_id: Int? = null
)
