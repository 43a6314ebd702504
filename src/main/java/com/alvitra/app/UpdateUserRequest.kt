/*
 * Pairs a required user id with nullable username and phone values.
 */
package com.alvitra.app

data class UpdateUserRequest(
    val user_id: Int,
    val username: String? = null,
    val phone: String? = null
)
