/*
 * Carries a new post's author and text; media, category, location and comment_privacy are optional
 * and default to null.
 */
package com.alvitra.app

data class CreatePostRequest(
    val user_id: Int,
    val content: String,
    val image_url: String? = null,
    val video_url: String? = null,
    val category_id: Int? = null,
    val country: String?=null,
    val city: String?=null,
    val district: String?=null,
    val comment_privacy: String? = null
)
