/*
 * Holds settings for a new live room; only user_id and title are required, and the rest fall back
 * to the defaults below.
 */
package com.alvitra.app

data class CreateLiveRoomRequest(
    val user_id: Int,
    val title: String,
    val mode: String = "audio_stage",
    val privacy: String = "everyone",
    val allow_comments: Boolean = true,
    val allow_comment_images: Boolean = true,
    val share_to_feed: Boolean = true,
    val max_speakers: Int = 3
)
