/*
 * Holds status and message text plus an optional updated profile user.
 */
package com.alvitra.app

data class UpdateProfileResponse(
    val status: String,
    val message: String,
    val user: UpdatedProfileUser? = null
)
