/*
 * Carries the data for creating a story; the content, media URL and background colour are optional
 * and have defaults.
 */
package com.alvitra.app

data class StoryCreateRequest(
    val user_id: Int,
    val story_type: String,
    val content: String = "",
    val media_url: String? = null,
    val bg_color: String = "#1573D4"
)
