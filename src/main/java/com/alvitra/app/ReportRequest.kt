package com.alvitra.app

/**
 * طلب إرسال بلاغ من مستخدم على مستخدم آخر
 */
data class ReportRequest(
    val user_id: Int,
    val reason: String,
    val details: String? = null
)
