package com.alvitra.app

// ── Gift catalog ──
data class LiveGiftsResponse(
    val status: String = "success",
    val gifts: List<LiveGift> = emptyList()
)
