/*
 * Holds the points currency configuration: its name and symbol, a gold price per gram, margins,
 * base rate, admin buy and sell prices, and an active flag.
 */
package com.alvitra.app

data class PointsSettings(
    val currency_name: String, 
    val currency_symbol: String, 
    val gold_price_per_gram: Double,
    val gold_price_currency: String? = "SYP_V",
    val sell_margin: Double = 0.0,
    val buy_margin: Double = 0.0,
    val base_price: Double = 0.0,
    val syp_per_sc: Double = 0.0,
    val admin_sell_price: Double,
    val admin_buy_price: Double,
    val is_active: Boolean
)
