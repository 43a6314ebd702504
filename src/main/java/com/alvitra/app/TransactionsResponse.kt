/*
 * Kotlin data class that holds a transactions reply: its status, transaction list and count.
 */
package com.alvitra.app

data class TransactionsResponse(val status: String, val transactions: List<Transaction>, val count: Int)
