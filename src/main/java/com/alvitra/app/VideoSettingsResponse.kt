package com.alvitra.app

// Data class for the video settings response
data class VideoSettingsResponse(
    val status: String,
    val max_video_duration: Int,
    val max_video_size_mb: Int
)
