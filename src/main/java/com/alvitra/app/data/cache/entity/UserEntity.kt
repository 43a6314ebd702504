/*
 * Room row of the users table with id as the primary key; email is non-null and the other text
 * columns are nullable.
 */
package com.alvitra.app.data.cache.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "users")
data class UserEntity(
    @PrimaryKey
    val id: Int,
    val username: String,
    val displayName: String?,
    val email: String,
    val phone: String?,
    val profileImageUrl: String?,
    val isActive: Int
)
