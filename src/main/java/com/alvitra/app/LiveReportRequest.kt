package com.alvitra.app

// ─── Reports ─────────────────────────────────────────────────────────────

data class LiveReportRequest(
    val reporter_id: Int,
    val reported_user_id: Int? = null,
    val comment_id: Int? = null,
    val reason: String,
    val details: String? = null
)
