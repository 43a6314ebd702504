/*
 * Holds one chat message with its sender, reply, media and reaction details as immutable values.
 */
package com.alvitra.app

/**
 * Only the first seven properties lack defaults; the rest become null, false, zero or an empty
 * reaction list when omitted.
 */
data class ChatMessage(
    val id: Int,
    val sender_id: Int,
    val content: String,
    val message_type: String,
    val is_read: Boolean,
    val created_at: String,
    val sender_name: String,
    val sender_avatar: String? = null,
    val reply_to_id: Int? = null,
    val reply_to_content: String? = null,
    val reply_to_sender: String? = null,
    val is_deleted: Boolean = false,
    val is_edited: Boolean = false,
    val image_url: String? = null,
    val video_url: String? = null,
    val audio_url: String? = null,
    val audio_duration: Int = 0,
    val reactions: List<MessageReaction> = emptyList()
)
