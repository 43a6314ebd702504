/*
 * Holds the reply to a story creation; when absent, story_id falls back to 0 and message to an
 * empty string.
 */
package com.alvitra.app

data class StoryCreateResponse(
    val status: String,
    val story_id: Int = 0,
    val message: String = ""
)
