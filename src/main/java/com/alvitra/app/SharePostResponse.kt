/*
 * Only status is required; the ids and share URL may be null, and the share count defaults to
 * zero.
 */
package com.alvitra.app

data class SharePostResponse(
    val status: String,
    val message: String = "",
    val shared_post_id: Int? = null,
    val root_post_id: Int? = null,
    val shares_count: Int = 0,
    val share_url: String? = null
)
