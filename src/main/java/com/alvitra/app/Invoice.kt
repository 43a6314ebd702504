/*
 * Plain data record for one invoice; nullable sender and receiver fields let either party be
 * absent, and public IDs default to null.
 */
package com.alvitra.app

data class Invoice(
    val id: Int,
    val sender_id: Int?,
    val receiver_id: Int?,
    val amount: Double,
    val currency_code: String,
    val description: String?,
    val created_at: String,
    val sender_name: String?,
    val receiver_name: String?,
    val sender_public_id: String? = null,
    val receiver_public_id: String? = null
)
