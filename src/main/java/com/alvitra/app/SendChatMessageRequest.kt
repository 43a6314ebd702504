/*
 * Chat message payload. Its defaults make a plain text message with no reply, no media and zero
 * audio length.
 */
package com.alvitra.app

data class SendChatMessageRequest(
    val conversation_id: Int,
    val sender_id: Int,
    val content: String,
    val message_type: String = "text",
    val reply_to_id: Int? = null,
    val image_url: String? = null,
    val video_url: String? = null,
    val audio_url: String? = null,
    val audio_duration: Int = 0
)
