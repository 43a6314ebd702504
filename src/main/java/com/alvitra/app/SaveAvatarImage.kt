package com.alvitra.app

import com.alvitra.app.data.cache.CacheManager

/**
 * Passes the URL to the cache, keyed by the current user's id.
 */
suspend fun saveAvatarImage(
    activity: HomeActivity,
    imageUrl: String
) {
    try {
        val manager = CacheManager(activity)
        manager.updateProfileImage(
            activity.currentUserId,
            imageUrl
        )
    } catch (e: Exception) {
        // Failures while updating the cached profile image are ignored
    }
}
