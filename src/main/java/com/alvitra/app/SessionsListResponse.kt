/*
 * Carries a status and session items; the list is empty unless one is passed.
 */
package com.alvitra.app

data class SessionsListResponse(
    val status: String,
    val sessions: List<UserSessionItem> = emptyList()
)
