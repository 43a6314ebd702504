/*
 * Holds a chat send reply: status, message id, optional message.
 */
package com.alvitra.app

data class SendChatMessageResponse(
    val status: String,
    val message_id: Int = 0,
    val message: ChatMessage? = null
)
