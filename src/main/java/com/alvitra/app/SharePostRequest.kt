/*
 * With no arguments, it describes a repost by user 0 with empty content and "everyone" comment
 * privacy.
 */
package com.alvitra.app

data class SharePostRequest(
    val user_id: Int = 0,
    val share_type: String = "repost",
    val content: String = "",
    val comment_privacy: String = "everyone"
)
