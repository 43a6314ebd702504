package com.alvitra.app

// Shared post data
data class SharedPostInfo(
    val id: Int,
    val user_id: Int,
    val username: String,
    val content: String = "",
    val image_url: String? = null,
    val video_url: String? = null,
    val created_at: String = "",
    val profile_image_url: String? = null,
    val category_name: String? = null,
    val country: String? = null,
    val city: String? = null,
    val district: String? = null,
    val views_count: Int = 0,
    val shares_count: Int = 0,
    val likes_count: Int = 0,
    val comments_count: Int = 0,
    val link_preview: LinkPreviewInfo? = null,
    val is_verified: Boolean = false
)
