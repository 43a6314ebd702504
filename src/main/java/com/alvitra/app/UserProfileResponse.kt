/*
 * Holds a profile request's status string and the returned user profile.
 */
package com.alvitra.app

data class UserProfileResponse(val status: String, val user: UserProfile)
