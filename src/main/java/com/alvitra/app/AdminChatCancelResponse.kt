package com.alvitra.app

/**
 * deleted_ids are the thread messages the withdrawal removed. permissions is null when the server
 * sends none back.
 */
data class AdminChatCancelResponse(
    val status: String = "success",
    val deleted_ids: List<Int> = emptyList(),
    val permissions: AdminChatPerms? = null
)
