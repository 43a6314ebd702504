package com.alvitra.app

/**
 * username is never set by RegisterActivity. Property names are snake_case.
 */
data class RegisterRequest(
    val username: String? = null,
    val email: String,
    val password: String,
    val phone: String? = null,
    // رمز التحدّي وناتج PoW؛ اختياريان ليبقى التسجيل ممكناً عند تعذّر جلب التحدّي.
    val reg_token: String? = null,
    val reg_pow: String? = null,
)
