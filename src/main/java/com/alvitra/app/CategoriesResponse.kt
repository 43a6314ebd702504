/*
 * Categories payload; constructor defaults to three columns and no categories.
 */
package com.alvitra.app

data class CategoriesResponse(
    val status: String,
    val columns: Int = 3,
    val categories: List<CategoryItem> = emptyList()
)
