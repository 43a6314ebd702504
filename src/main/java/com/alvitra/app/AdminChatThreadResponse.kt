/*
 * Bundles status, permissions, messages and unread count; every field defaults.
 */
package com.alvitra.app

data class AdminChatThreadResponse(
    val status: String = "success",
    val permissions: AdminChatPerms = AdminChatPerms(),
    val messages: List<AdminChatMessageItem> = emptyList(),
    val unread_count: Int = 0
)
