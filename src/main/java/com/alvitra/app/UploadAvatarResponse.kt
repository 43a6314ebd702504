/*
 * Pairs an avatar upload's status string with its image URL; neither may be null.
 */
package com.alvitra.app

data class UploadAvatarResponse(
    val status: String,
    val image_url: String
)
