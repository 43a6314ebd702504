/*
 * Body of a points sale: the PIN and the currency the sale pays out in.
 */
package com.alvitra.app

data class SellPointsRequest(
    val pin: String,
    val pay_currency: String
)
