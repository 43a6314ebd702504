package com.alvitra.app

// ══════════════════════════════════════════
// نماذج استعادة كلمة المرور
// ══════════════════════════════════════════

data class ResetPasswordRequest(
    val email: String,
    val code: String,
    val new_password: String
)
