/*
 * One transfer shown in the history list; the adapter treats any direction other than received as
 * sent.
 */
package com.alvitra.app

data class Transaction(
    val id: Int,
    val direction: String,      // "received" للحوالات الواردة
    val amount: Double,
    val currency_code: String,
    val description: String?,
    val created_at: String,
    val other_username: String,
    val other_email: String
)
