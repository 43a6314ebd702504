/*
 * Carries the change-password reply; omitted fields default to success status, an empty message
 * and has_password true.
 */
package com.alvitra.app

data class ChangePasswordResponse(
    val status: String = "success",
    val message: String = "",
    val has_password: Boolean = true
)
