/*
 * Copies a user profile into a UserInfo and stores it through a CacheManager built from the
 * activity.
 */
package com.alvitra.app

import com.alvitra.app.data.cache.CacheManager

internal suspend fun HomeActivity.saveCurrentUserProfile(user: UserProfile) {
		val cacheManager = CacheManager(this)
		// Only these seven fields reach the cache, copied one-to-one by name.
		val userInfo = UserInfo(id = user.id, username = user.username, display_name = user.display_name, email = user.email, phone = user.phone, profile_image_url = user.profile_image_url, is_active = user.is_active)
		cacheManager.saveUser(userInfo)
	}
