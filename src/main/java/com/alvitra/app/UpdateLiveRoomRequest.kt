/*
 * Pairs a required user id with nullable room title, privacy and comment flags.
 */
package com.alvitra.app

data class UpdateLiveRoomRequest(
    val user_id: Int,
    val title: String? = null,
    val privacy: String? = null,
    val allow_comments: Boolean? = null,
    val allow_comment_images: Boolean? = null
)
