/*
 * One gift entry with its cost, plus default tier and accent colour.
 */
package com.alvitra.app

data class LiveGift(
    val id: String,
    val name: String,
    val emoji: String,
    val cost: Int,
    val tier: String = "small",
    // Hex accent colour.
    val color: String = "#F59E0B"
)
