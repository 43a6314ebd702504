/*
 * Holds status, message and a required UserInfo; no field has a default.
 */
package com.alvitra.app

data class UpdateUserResponse(
    val status: String,
    val message: String,
    val user: UserInfo
)
