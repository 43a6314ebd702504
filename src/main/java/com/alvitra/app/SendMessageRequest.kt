package com.alvitra.app

// Request model for sending a message
data class SendMessageRequest(
    val sender_id: Int,
    val receiver_id: Int,
    val content: String
)
