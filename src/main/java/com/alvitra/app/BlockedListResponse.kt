/*
 * Wraps a reply status and the blocked users that BlockedUsersActivity displays.
 */
package com.alvitra.app

data class BlockedListResponse(
    val status: String,
    val blocked: List<BlockedUser>
)
