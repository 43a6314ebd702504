/*
 * Holds two user ids, user_id and other_user_id, compared by value as a data class.
 */
package com.alvitra.app

data class StartChatRequest(
    val user_id: Int,
    val other_user_id: Int
)
