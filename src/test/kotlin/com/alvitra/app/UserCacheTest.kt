/*
 * Checks CacheManager's stored user profile inside a Robolectric Application. A second save under
 * the same id replaces the first row. A null email is read back as an empty string. A profile
 * image update changes only that field of a cached row and creates no row for an id that was never
 * saved.
 */
package com.alvitra.app

import com.alvitra.app.data.cache.CacheManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The signed-in user's profile is stored in Room's sela_cache.db (AppDatabase_Impl) and read back. */
@RunWith(RobolectricTestRunner::class)
class UserCacheTest {
    /**
     * Only id and username vary between calls, so for the same id the second save differs from the
     * first in username alone.
     */
    private fun user(id: Int, name: String) =
        UserInfo(id = id, username = name, display_name = "User $id", email = null, phone = "123", is_active = 1)

    @Test
    fun savedUserIsReadBackAndReplacedById() = runBlocking {
        val cache = CacheManager(appContext)
        cache.saveUser(user(7, "first"))
        // Same id 7 as the line above: getUser must return the "second" row, showing the save
        // replaced the row rather than adding a duplicate.
        cache.saveUser(user(7, "second"))
        val row = cache.getUser(7)!!
        assertEquals("second", row.username)
        assertEquals("", row.email)          // a missing email is cached as an empty string
        cache.updateProfileImage(7, "http://x/a.jpg")
        assertEquals("http://x/a.jpg", cache.getUser(7)!!.profileImageUrl)
        assertEquals("User 7", cache.getUser(7)!!.displayName)
    }

    @Test
    fun profileImageOfAnUncachedUserWritesNothing() = runBlocking {
        val cache = CacheManager(appContext)
        cache.updateProfileImage(99, "http://x/b.jpg")
        assertNull(cache.getUser(99))
    }
}
