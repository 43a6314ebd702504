/*
 * Server reply to registration; its flags decide whether login verification follows.
 */
package com.alvitra.app

data class RegisterResponse(
    val status: String,
    val message: String,
    val existing: Boolean? = false,
    val email: String? = null,
    val requires_login_verify: Boolean? = false
)
