/*
 * Pairs a currency code with its balance, kept as text; both fields are required.
 */
package com.alvitra.app

data class Wallet(
    val currency_code: String,
    val balance: String
)
