package com.alvitra.app

// طلب تحويل رصيد عبر الرقم العام للمستلم (يتطلب PIN)
data class TransferByIdRequest(
    val sender_id: Int,
    val receiver_public_id: String,
    val amount: Double,
    val pin: String,
    val currency_code: String = "SYP_V"
)
