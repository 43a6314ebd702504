package com.alvitra.app

/**
 * إبلاغ عن مستخدم
 * reporter_id = المُبلّغ (أنا)
 */
data class ReportUserRequest(
    val reporter_id: Int,
    val reason: String,
    val details: String? = null
)
