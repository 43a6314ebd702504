package com.alvitra.app

// ─── Models ──────────────────────────────────────────────────────────────────

data class ChatMessagesResponse(
    val status: String,
    val messages: List<ChatMessage>,
    val count: Int
)
