/*
 * Sender-to-receiver support payload; amount and gift_id are optional, reference_type defaults to
 * user.
 */
package com.alvitra.app

data class SupportRequest(
    val sender_id: Int,
    val receiver_id: Int,
    val amount: Double? = null,
    val gift_id: String? = null,
    val reference_type: String = "user",
    val reference_id: Int? = null
)
