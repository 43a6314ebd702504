/*
 * Maps UserInfo into the Room users table, and reads, patches or deletes rows by id through the
 * shared database's userDao.
 */
package com.alvitra.app.data.cache

import android.content.Context
import com.alvitra.app.UserInfo
import com.alvitra.app.data.cache.entity.UserEntity

class CacheManager(context: Context) {

    private val db = AppDatabase.getInstance(context)
    private val userDao = db.userDao()

    suspend fun saveUser(user: UserInfo) {
        // A null email is stored as an empty string because the entity's email column is non-null.
        userDao.insert(
            UserEntity(
                user.id,
                user.username,
                user.display_name,
                user.email ?: "",
                user.phone,
                user.profile_image_url,
                user.is_active
            )
        )
    }

    suspend fun getUser(userId: Int): UserEntity? {
        return userDao.getById(userId)
    }

    suspend fun updateProfileImage(userId: Int, imageUrl: String?) {
        // Fetches the row and reinserts a copy with the new URL, which the REPLACE strategy
        // overwrites; an unknown id does nothing.
        val existing = userDao.getById(userId)
        if (existing != null) {
            userDao.insert(existing.copy(profileImageUrl = imageUrl))
        }
    }

    suspend fun deleteUser(userId: Int) = userDao.delete(userId)
}
