package com.alvitra.app

// طلب تحويل رصيد عبر إيميل المستلم
data class TransferRequest(
    val sender_id: Int,
    val receiver_email: String,
    val amount: Double,
    val currency_code: String = "SYP_V"
)
