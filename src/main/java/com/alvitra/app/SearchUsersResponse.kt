package com.alvitra.app

// ===== Response موحّد لنتائج البحث عن المستخدمين =====
data class SearchUsersResponse(
    val status: String,
    val users: List<UserInfoFull>,
    val count: Int,
    val has_more: Boolean = false
)
