package com.alvitra.app

// ==================== Change Password API ====================

data class ChangePasswordRequest(
    val user_id: Int,
    val current_password: String? = null,
    val new_password: String
)
