/*
 * Pairs a status string with the list of available payment methods.
 */
package com.alvitra.app

data class PaymentMethodsResponse(
    val status: String,
    val methods: List<PaymentMethod>
)
