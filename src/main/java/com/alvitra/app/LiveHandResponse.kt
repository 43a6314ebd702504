/*
 * Carries a hand_raised flag, false by default, plus an optional LiveRoster.
 */
package com.alvitra.app

data class LiveHandResponse(
    val status: String = "success",
    val hand_raised: Boolean = false,
    val roster: LiveRoster? = null
)
