/*
 * Holds post values after an edit. content, mediaRemoved and commentPrivacy are non-null.
 */
package com.alvitra.app

data class EditedPostResult(
    val content: String,
    val categoryId: Int?,
    val categoryName: String?,
    val mediaRemoved: Boolean,
    val country: String?,
    val city: String?,
    val district: String?,
    val commentPrivacy: String,
)
