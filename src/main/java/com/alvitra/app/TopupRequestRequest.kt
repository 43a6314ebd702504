/*
 * Fields for submitting a new top-up; note and receipt_url may be omitted, and currency defaults
 * to SYP_V.
 */
package com.alvitra.app

data class TopupRequestRequest(
    val user_id: Int,
    val payment_method_id: Int,
    val amount: Double,
    val reference_number: String,
    val note: String? = null,
    val currency_code: String = "SYP_V",
    val receipt_url: String? = null
)
