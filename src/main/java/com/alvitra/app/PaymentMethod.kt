/*
 * Holds one payment method's account details, display text and accepted currencies, kept as JSON
 * array text.
 */
package com.alvitra.app

data class PaymentMethod(
    val id: Int,
    val name: String,
    val account_number: String,
    val account_name: String,
    val logo_url: String?,
    val instructions: String?,
    val accepted_currencies: String? = "[\"SYP_V\"]" // العملات المقبولة (بصيغة نص JSON)
)
