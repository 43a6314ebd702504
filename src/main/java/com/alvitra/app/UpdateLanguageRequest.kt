package com.alvitra.app

// طلب تحديث لغة المستخدم
data class UpdateLanguageRequest(
    val user_id: Int,
    val lang: String
)
