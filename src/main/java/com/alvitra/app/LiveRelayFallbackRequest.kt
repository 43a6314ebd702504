package com.alvitra.app

// ─── Relay ───────────────────────────────────────────────────────────────

data class LiveRelayFallbackRequest(
    val user_id: Int,
    val failed_parent_id: Int? = null
)
