/*
 * Holds one message record: its id, sender id and username, text content, read flag and creation
 * time.
 */
package com.alvitra.app

data class Message(
    val id: Int,
    val sender_id: Int,
    val sender_username: String,
    val content: String,
    val is_read: Boolean,
    val created_at: String
)
