/*
 * Login payload; device_type defaults to "android" and device_name is optional.
 */
package com.alvitra.app

data class LoginRequest(
    val email: String,
    val password: String,
    val device_name: String? = null,
    val device_type: String = "android"
)
