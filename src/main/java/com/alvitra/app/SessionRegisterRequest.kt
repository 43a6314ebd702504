package com.alvitra.app

// Request model for registering a session
data class SessionRegisterRequest(
    val user_id: Int,
    val device_name: String,
    val device_type: String = "android"
)
