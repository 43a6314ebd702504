/*
 * Server reply with a status and whether muting is on.
 */
package com.alvitra.app

data class MuteStatusResponse(
    val status: String,
    val muted: Boolean
)
