/*
 * Describes a message to send; by default, empty text without media.
 */
package com.alvitra.app

data class AdminChatSendRequest(
    val message_type: String = "text",
    val content: String = "",
    val audio_url: String? = null,
    val audio_duration: Int = 0,
    val image_url: String? = null
)
