/*
 * Holds chat permissions: by default chat and the contact button are on, while text, voice, calls
 * and media are off.
 */
package com.alvitra.app

data class AdminChatPerms(
    val admin_chat_enabled: Boolean = true,
    val allow_text: Boolean = false,
    val allow_voice_msg: Boolean = false,
    val allow_voice_call: Boolean = false,
    val allow_video_call: Boolean = false,
    val allow_media: Boolean = false,
    val show_contact_btn: Boolean = true,
    val contact_requested: Boolean = false,
    val contact_request_note: String = ""
)
