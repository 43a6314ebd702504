package com.alvitra.app

/**
 * Asks the server to send a new verification code to this email.
 */
data class ResendCodeRequest(
    val email: String
)
