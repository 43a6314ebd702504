/*
 * Holds sell, buy and base values plus a rate to USD.
 */
package com.alvitra.app

data class PointsRate(
    val sell: Double,
    val buy: Double,
    val base: Double,
    val rate_to_usd: Double
)
