package com.alvitra.app

// ─── Join / Moderation ───────────────────────────────────────────────────

data class LiveMember(
    val user_id: Int,
    val display_name: String = "",
    val username: String = "",
    val profile_image_url: String? = null,
    val role: String = "listener",
    val is_room_admin: Boolean = false,
    val is_muted_audio: Boolean = false,
    val is_muted_video: Boolean = false,
    val is_comment_banned: Boolean = false,
    val hand_raised: Boolean = false,
    val relay_parent_id: Int? = null,
    val backup_relay_id: Int? = null
)
