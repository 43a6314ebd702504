/*
 * Holds one user's profile as a plain value object: only id and username must be given, and every
 * other field falls back to a default, so partial data still builds a full instance.
 */
package com.alvitra.app

/**
 * is_active is an Int that defaults to 1, while show_public_id and is_verified are Booleans that
 * default to false.
 */
data class UpdatedProfileUser(
    val id: Int,
    val public_id: String? = null,
    val username: String,
    val display_name: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val bio: String? = null,
    val location: String? = null,
    val public_phone: String? = null,
    val is_active: Int = 1,
    val created_at: String? = null,
    val profile_image_url: String? = null,
    val cover_image_url: String? = null,
    val show_public_id: Boolean = false,
    // Professional fields
    val job_title: String? = null,
    val website: String? = null,
    val social_links: Map<String, String>? = null,
    // Birthday
    val birth_date: String? = null,
    val birth_date_visibility: String? = "hidden",
    // Verified badge
    val is_verified: Boolean = false,
    // Pinned post
    val pinned_post_id: Int? = null
)
