/*
 * Carries a user id and an optional post id that defaults to null.
 */
package com.alvitra.app

data class PinnedPostRequest(val user_id: Int, val post_id: Int? = null)
