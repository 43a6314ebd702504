/*
 * Category node; children holds nested CategoryItem entries, empty by default.
 */
package com.alvitra.app

data class CategoryItem(
    val id: Int,
    val name: String,
    val icon: String? = null,
    val parent_id: Int? = null,
    val sort_order: Int = 0,
    val children: List<CategoryItem> = emptyList()
)
