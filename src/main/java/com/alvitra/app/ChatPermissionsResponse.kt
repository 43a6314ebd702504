/*
 * Pairs a status with four chat permission flags, each of which is true when omitted at
 * construction.
 */
package com.alvitra.app

data class ChatPermissionsResponse(
    val status: String,
    val allow_voice_call: Boolean = true,
    val allow_video_call: Boolean = true,
    val allow_voice_msg: Boolean = true,
    val allow_video_msg: Boolean = true
)
