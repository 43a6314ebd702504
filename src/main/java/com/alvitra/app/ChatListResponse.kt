package com.alvitra.app

/**
 * The user's conversations, one summary each.
 */
data class ChatListResponse(
    val conversations: List<ChatConversation> = emptyList()
)
