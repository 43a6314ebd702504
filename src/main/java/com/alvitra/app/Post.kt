/*
 * Describes one post: author, text and media links, engagement counts, the viewer's reaction and
 * permissions, category, location, comment privacy, and an optional embedded shared post or link
 * preview.
 */
package com.alvitra.app

/**
 * Only id, user_id, username, content and created_at lack defaults. Every other field falls back
 * to null, zero, false or an empty list, except comment_privacy, which defaults to "everyone", and
 * can_comment, which defaults to true.
 */
data class Post(
    val id: Int,
    val user_id: Int,
    val username: String,
    val content: String,
    val image_url: String? = null,
    val video_url: String? = null,
    val created_at: String,
    val likes_count: Int? = 0,
    val comments_count: Int? = 0,
    val is_liked_by_me: Boolean? = false,
    val my_reaction: String? = null,
    val reaction_summary: List<com.alvitra.app.StoryReactionSummary> = emptyList(),
    val can_edit: Boolean? = false,
    val can_delete: Boolean? = false,
    val is_following: Boolean? = false,
    val profile_image_url: String? = null,
    val category_id: Int? = null,
    val category_name: String? = null,
    val category_icon: String? = null,
    val country: String? = null,
    val city: String? = null,
    val district: String? = null,

    // حقول الخصوصية
    val comment_privacy: String? = "everyone",
    val can_comment: Boolean? = true,
    val comment_restriction_reason: String? = null,
    val shared_post_id: Int? = null,
    val views_count: Int = 0,
    val shares_count: Int = 0,
    val link_preview: com.alvitra.app.LinkPreviewInfo? = null,
    val shared_post: com.alvitra.app.SharedPostInfo? = null,
    val is_verified: Boolean = false,
    val is_pinned: Boolean = false
)
