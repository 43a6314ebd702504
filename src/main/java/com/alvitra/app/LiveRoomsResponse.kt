/*
 * Lists live rooms along with the available gifts; both lists default to empty.
 */
package com.alvitra.app

data class LiveRoomsResponse(
    val status: String = "success",
    val rooms: List<LiveRoomSummary> = emptyList(),
    val gifts: List<LiveGift> = emptyList(),
)
