/*
 * Room queries on the users table, keyed by id; each one suspends, so callers run them from
 * coroutines.
 */
package com.alvitra.app.data.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.alvitra.app.data.cache.entity.UserEntity

@Dao
interface UserDao {

    /**
     * REPLACE makes insert an upsert, so a row with the same id is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(user: UserEntity)

    @Query("SELECT * FROM users WHERE id = :userId")
    suspend fun getById(userId: Int): UserEntity?

    @Query("DELETE FROM users WHERE id = :userId")
    suspend fun delete(userId: Int)
}
