package com.alvitra.app

// طلب تحديث خصوصية التعليقات الافتراضية
data class UpdateCommentPrivacyRequest(
    val user_id: Int,
    val default_comment_privacy: String
)
