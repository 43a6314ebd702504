package com.alvitra.app

/**
 * Request body for Google sign-in.
 */
data class GoogleAuthRequest(
    val id_token: String,
    val device_name: String? = null,
    val device_type: String = "android"
)
