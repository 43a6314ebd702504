package com.alvitra.app

/** קטגוריה עם שם */
data class PostCategory(
    val id: Int,
    val name: String,
    val parent_id: Int? = null,
    val sort_order: Int = 0
)
