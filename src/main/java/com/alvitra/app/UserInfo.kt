/*
 * Holds one user's account and profile record as an immutable data class, so equals, hashCode,
 * toString and copy are generated from every constructor property below.
 */
package com.alvitra.app

/**
 * Only id, username, is_active, email and phone lack defaults, so email and phone must be passed
 * even when null; has_password defaults to true while the other flags default to false.
 */
data class UserInfo(
    val id: Int,
    val public_id: String? = null,
    val username: String,
    val display_name: String? = null,
    val email: String?,
    val phone: String?,
    val bio: String? = null,
    val location: String? = null,
    val public_phone: String? = null,
    val profile_image_url: String? = null,
    val cover_image_url: String? = null,
    val show_public_id: Boolean = false,
    val job_title: String? = null,
    val website: String? = null,
    val social_links: Map<String, String>? = null,
    val birth_date: String? = null,
    val birth_date_visibility: String? = "hidden",
    val is_verified: Boolean = false,
    val pinned_post_id: Int? = null,
    val preferred_lang: String? = null,
    val is_active: Int,
    val has_password: Boolean = true,
    val has_google: Boolean = false
)
