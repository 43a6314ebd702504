/*
 * Bundles a status string, a conversation id and a message into one immutable value.
 */
package com.alvitra.app

data class StartChatResponse(
    val status: String,
    val conversation_id: Int,
    val message: String
)
