/*
 * One blocked account, with profile_image_url optional and defaulting to null.
 */
package com.alvitra.app

data class BlockedUser(
    val id: Int,
    val display_name: String,
    val username: String,
    val profile_image_url: String? = null
)
