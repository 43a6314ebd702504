package com.alvitra.app

// Response model for sending a message
data class SendMessageResponse(
    val status: String,
    val message: String,
    val message_id: Int
)
