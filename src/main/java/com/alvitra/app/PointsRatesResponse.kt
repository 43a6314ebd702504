/*
 * Holds gold and USD prices plus PointsRate entries keyed by string.
 */
package com.alvitra.app

data class PointsRatesResponse(
    val status: String,
    val gold_price_usd: Double,
    val base_usd: Double,
    val sell_usd: Double,
    val buy_usd: Double,
    val rates: Map<String, PointsRate>
)
