/*
 * Pairs a status string with the public profile of one user.
 */
package com.alvitra.app

data class PublicProfileResponse(
    val status: String,
    val user: PublicUserProfile
)
