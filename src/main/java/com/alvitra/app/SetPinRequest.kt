/*
 * Bundles a user id, the new PIN and the current password.
 */
package com.alvitra.app

data class SetPinRequest(
    val user_id: Int,
    val new_pin: String,
    val current_password: String
)
