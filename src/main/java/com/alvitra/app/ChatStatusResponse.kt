/*
 * Pairs a status string with the ChatConversation it describes.
 */
package com.alvitra.app

data class ChatStatusResponse(
    val status: String,
    val conversation: ChatConversation
)
