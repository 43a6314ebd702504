/*
 * Carries a wallet status, points balance, currency naming and gold price per gram.
 */
package com.alvitra.app

data class PointsWalletResponse(
    val status: String,
    val balance: Double,
    val currency_name: String,
    val currency_symbol: String,
    val gold_price_per_gram: Double,
)
