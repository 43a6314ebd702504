package com.alvitra.app

/** استجابة تبيّن ما إذا كان للحساب رمز PIN. */
data class HasPinResponse(
    val status: String,
    val has_pin: Boolean
)
