/*
 * Reports the result of a message reaction; status and action are required, and reactions defaults
 * to an empty list.
 */
package com.alvitra.app

data class ReactMessageResponse(
    val status: String,
    val action: String,
    val reactions: List<MessageReaction> = emptyList()
)
