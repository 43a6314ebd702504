/*
 * Holds one user's profile as an immutable value, mostly nullable fields with defaults so that
 * sparse records can still be built, while birth_date_visibility falls back to "hidden".
 */
package com.alvitra.app

/**
 * As a data class it compares, hashes and copies over every field below; id, username,
 * display_name, phone, is_active and created_at have no default and must always be passed, though
 * phone may be null.
 */
data class UserProfile(
    val id: Int,
    val public_id: String? = null,
    val username: String,
    val display_name: String,
    val email: String? = null,
    val phone: String?,
    val bio: String? = null,
    val location: String? = null,
    val public_phone: String? = null,
    val is_active: Int,
    val created_at: String,
    val profile_image_url: String? = null,
    val cover_image_url: String? = null,
    val public_id_visible: Boolean = false,
    val show_public_id: Boolean = false,
    val job_title: String? = null,
    val website: String? = null,
    val social_links: Map<String, String>? = null,
    val birth_date: String? = null,
    val birth_date_visibility: String? = "hidden",
    val birth_date_display: String? = null,
    val is_verified: Boolean = false,
    val preferred_lang: String? = null,
    val pinned_post_id: Int? = null,
    // True when the account has a usable password; defaults to `true`.
    val has_password: Boolean = true,
    // True when the account has a linked Google identity.
    val has_google: Boolean = false
)
