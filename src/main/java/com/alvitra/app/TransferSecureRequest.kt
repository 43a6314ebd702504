package com.alvitra.app

// طلب تحويل رصيد آمن (يتطلب PIN)
data class TransferSecureRequest(
    val sender_id: Int,
    val receiver_email: String,
    val amount: Double,
    val pin: String,
    val currency_code: String = "SYP_V"
)
