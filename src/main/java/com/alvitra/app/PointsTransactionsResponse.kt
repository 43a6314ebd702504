/*
 * Response carrying a status, the transaction list and a count.
 */
package com.alvitra.app

data class PointsTransactionsResponse(val status: String, val transactions: List<PointsTransaction>, val count: Int)
