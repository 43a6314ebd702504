package com.alvitra.app

// رد عدد العناصر غير المقروءة
data class UnreadCountResponse(
    val status: String,
    val unread_count: Int
)
