package com.alvitra.app

// طلب تحديث الاسم الظاهر
data class UpdateDisplayNameRequest(
    val user_id:      Int,
    val display_name: String
)
