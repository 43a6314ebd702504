/*
 * Holds a post edit: content, plus optional category, media, location and comment privacy. Flags
 * default category and location updates on and media off.
 */
package com.alvitra.app

data class EditPostRequest(
    val user_id: Int,
    val content: String,
    val category_id: Int? = null,
    val update_category: Boolean = true,
    val image_url: String? = null,
    val video_url: String? = null,
    val update_media: Boolean = false,
    val country: String? = null,
    val city: String? = null,
    val district: String? = null,
    val update_location: Boolean = true,
    val comment_privacy: String? = null,
)
