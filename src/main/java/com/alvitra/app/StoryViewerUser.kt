/*
 * One viewer entry; only user_id is required, the rest may be null.
 */
package com.alvitra.app

data class StoryViewerUser(
    val user_id: Int,
    val username: String? = null,
    val profile_image_url: String? = null,
    val viewed_at: String? = null
)
