/*
 * Fallback result: status defaulting to "success", plus relay parent and backup ids, either
 * possibly null.
 */
package com.alvitra.app

data class LiveRelayFallbackResponse(
    val status: String = "success",
    val relay_parent_id: Int? = null,
    val backup_relay_id: Int? = null
)
