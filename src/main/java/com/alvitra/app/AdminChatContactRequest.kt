package com.alvitra.app

/**
 * The reason the user gives for wanting to talk to the admin; it may be empty.
 */
data class AdminChatContactRequest(
    val note: String
)
