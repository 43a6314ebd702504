package com.alvitra.app

/**
 * Whether the checked username is free for the asking user.
 */
data class UsernameCheckResponse(
    val available: Boolean
)
