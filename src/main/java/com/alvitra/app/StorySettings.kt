/*
 * Story upload and moderation limits, each with a default used when unset.
 */
package com.alvitra.app

data class StorySettings(
    val max_video_duration_sec: Int = 30,
    val max_video_size_mb: Int = 15,
    val max_image_size_mb: Int = 5,
    val max_text_length: Int = 300,
    val auto_hide_reports_limit: Int = 3
)
