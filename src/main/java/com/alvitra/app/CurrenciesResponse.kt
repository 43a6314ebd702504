/*
 * Pairs a non-null status string with a list of Currency entries.
 */
package com.alvitra.app

data class CurrenciesResponse(
    val status: String,
    val currencies: List<Currency>
)
