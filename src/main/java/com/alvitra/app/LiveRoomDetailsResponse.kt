/*
 * Holds one live room's full state, from room summary to comments, gifts, balance and support
 * summary; every field has a default, so absent parts are null, empty or zero.
 */
package com.alvitra.app

data class LiveRoomDetailsResponse(
    val status: String = "success",
    val room: LiveRoomSummary? = null,
    val roster: LiveRoster? = null,
    val me: LiveMeState? = null,
    val comments: List<LiveCommentItem> = emptyList(),
    val gifts: List<LiveGift> = emptyList(),
    val my_sc_balance: Double = 0.0,
    val support_summary: LiveSupportSummary? = null,
)
