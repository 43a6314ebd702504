/*
 * Privacy settings returned with a status; unlike the request, birth_date_visibility is non-null
 * and defaults to "hidden".
 */
package com.alvitra.app

data class PrivacySettingsResponse(
    val status: String,
    val hide_following: Boolean,
    val hide_followers: Boolean,
    val allow_voice_calls: Boolean = true,
    val allow_video_calls: Boolean = true,
    val allow_voice_messages: Boolean = true,
    val allow_video_messages: Boolean = true,
    val default_comment_privacy: String = "everyone",
    val birth_date_visibility: String = "hidden",
)
