/*
 * Carries whether one user follows another, plus both follow counts.
 */
package com.alvitra.app

data class FollowStatusResponse(
    val status: String,
    val is_following: Boolean,
    val followers_count: Int,
    val following_count: Int
)
