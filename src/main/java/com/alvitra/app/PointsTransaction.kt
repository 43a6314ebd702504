/*
 * One points transaction record; reference id, description and sender name are nullable.
 */
package com.alvitra.app

data class PointsTransaction(val id: Int, val amount: Double, val transaction_type: String, val reference_id: Int?, val description: String?, val created_at: String, val sender_name: String?, val receiver_name: String)
