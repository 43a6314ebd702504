/*
 * Describes one user row; is_following is a var, so it can change after parsing.
 */
package com.alvitra.app

data class FollowUser(
    val id: Int,
    val public_id: String = "",
    val username: String,
    val display_name: String,
    val profile_image_url: String? = null,
    val suggestion_reason: String? = null,
    var is_following: Boolean = false,
    val is_verified: Boolean = false
)
