/*
 * Holds one user's public profile as an immutable value, combining identity, optional contact and
 * profile details, the viewer's follow state, and follower, following and post counts.
 */
package com.alvitra.app

/**
 * Only id, username, display_name, is_active, created_at, is_following and the three counts lack
 * defaults, so callers must supply them; is_active is an Int, while is_verified and is_following
 * are Booleans.
 */
data class PublicUserProfile(
    val id: Int,
    val public_id: String? = null,
    val username: String,
    val display_name: String,
    val phone: String? = null,
    val bio: String? = null,
    val location: String? = null,
    val public_phone: String? = null,
    val job_title: String? = null,
    val website: String? = null,
    val social_links: Map<String, String>? = null,
    val birth_date_display: String? = null,
    val is_verified: Boolean = false,
    val pinned_post_id: Int? = null,
    val is_active: Int,
    val created_at: String,
    val is_following: Boolean,
    val followers_count: Int,
    val following_count: Int,
    val profile_image_url: String? = null,
    val cover_image_url: String? = null,
    val show_public_id: Boolean = false,
    val posts_count: Int
)
