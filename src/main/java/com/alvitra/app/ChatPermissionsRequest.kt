/*
 * Carries one user's four chat permission flags for voice and video calls and messages.
 */
package com.alvitra.app

data class ChatPermissionsRequest(
    val user_id: Int,
    val allow_voice_call: Boolean,
    val allow_video_call: Boolean,
    val allow_voice_msg: Boolean,
    val allow_video_msg: Boolean
)
