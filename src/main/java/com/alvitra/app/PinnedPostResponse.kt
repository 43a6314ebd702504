/*
 * Carries a status, a message and an optional pinned post id.
 */
package com.alvitra.app

data class PinnedPostResponse(val status: String, val message: String, val pinned_post_id: Int? = null)
