/*
 * Server reply to a messages fetch: a status and the messages.
 */
package com.alvitra.app

data class MessagesResponse(
    val status: String,
    val messages: List<Message>
)
