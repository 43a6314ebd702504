package com.alvitra.app

/**
 * One currency wallet; the balance is held as text, symbol may be null.
 */
data class AllWallet(
    val code: String,
    val name: String,
    val symbol: String? = null,
    val balance: String
)
