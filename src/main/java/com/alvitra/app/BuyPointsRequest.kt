package com.alvitra.app

// طلب تنفيذ الشراء — الـ PIN للتحقق من الهوية، و pay_currency لتحديد عملة الدفع

data class BuyPointsRequest(
    val pin: String,
    val pay_currency: String
)
