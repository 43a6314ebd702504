/*
 * Holds one page of follow-list users with status and count fields.
 */
package com.alvitra.app

data class FollowListResponse(
    val status: String,
    val users: List<FollowUser>,
    val count: Int,
    val hidden: Boolean = false,
    val has_more: Boolean = false
)
