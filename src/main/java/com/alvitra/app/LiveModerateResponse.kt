/*
 * Moderation result: status string defaulting to "success", plus a roster that may be null.
 */
package com.alvitra.app

data class LiveModerateResponse(
    val status: String = "success",
    val roster: LiveRoster? = null
)
