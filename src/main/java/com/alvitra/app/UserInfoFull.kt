/*
 * Holds one user's full record; phone may be null, and the last three fields take their defaults
 * when omitted.
 */
package com.alvitra.app

data class UserInfoFull(
    val id: Int,
    val public_id: String,
    val username: String,
    val display_name: String,
    val email: String,
    val phone: String?,
    val is_active: Int,
    val profile_image_url: String? = null,
    val is_verified: Boolean = false,
    val job_title: String? = null
)
