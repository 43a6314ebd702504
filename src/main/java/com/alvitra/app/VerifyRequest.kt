package com.alvitra.app

/**
 * device_name stays null unless the caller supplies one.
 */
data class VerifyRequest(
    val email: String,
    val code: String,
    // שדות אופציונליים עם ברירת מחדל (פרטי מכשיר).
    val device_name: String? = null,
    val device_type: String = "android",
)
