/*
 * Join result with an optional roster and nullable relay_parent_id and backup_relay_id.
 */
package com.alvitra.app

data class LiveJoinResponse(
    val status: String = "success",
    val roster: LiveRoster? = null,
    val relay_parent_id: Int? = null,
    val backup_relay_id: Int? = null
)
