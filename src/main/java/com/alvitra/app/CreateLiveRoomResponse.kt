/*
 * Every field has a default, so it builds with no arguments; share_post_id is nullable.
 */
package com.alvitra.app

data class CreateLiveRoomResponse(
    val status: String = "success",
    val room_id: Int = 0,
    val share_post_id: Int? = null,
    val mode: String = "audio_stage"
)
