package com.alvitra.app

/**
 * Asks the server to email a password reset code.
 */
data class ForgotPasswordRequest(
    val email: String
)
