/*
 * Describes one live room, covering host identity, title, mode, privacy, comment settings, speaker
 * and listener limits with current counts, status and an optional video profile.
 */
package com.alvitra.app

/**
 * Only id and host_id must be given; other fields default to a live audio stage open to everyone,
 * capped at 3 speakers and 60 listeners.
 */
data class LiveRoomSummary(
    val id: Int,
    val host_id: Int,
    val host_name: String? = null,
    val host_username: String? = null,
    val host_avatar: String? = null,
    val title: String = "",
    val mode: String = "audio_stage",
    val mode_label: String? = null,
    val privacy: String = "everyone",
    val allow_comments: Boolean = true,
    val allow_comment_images: Boolean = true,
    val max_speakers: Int = 3,
    val max_listeners: Int = 60,
    val speakers_count: Int = 0,
    val listeners_count: Int = 0,
    val is_full: Boolean = false,
    val status: String = "live",
    val created_at: String? = null,
    val video_profile: LiveVideoProfile? = null,
)
