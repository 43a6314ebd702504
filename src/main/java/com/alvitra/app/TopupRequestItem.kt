/*
 * Holds one submitted top-up request with its status, optional reference and admin note, and
 * receipt link.
 */
package com.alvitra.app

data class TopupRequestItem(
    val id: Int,
    val amount: Double,
    val reference_number: String?,
    val status: String,
    val admin_note: String?,
    val created_at: String,
    val payment_method_name: String,
    val currency_code: String? = "SYP_V",
    val receipt_url: String? = null
)
