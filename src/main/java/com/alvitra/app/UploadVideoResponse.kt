/*
 * Pairs a video upload's status string with its video URL; both are required.
 */
package com.alvitra.app

data class UploadVideoResponse(val status: String, val video_url: String)
