/*
 * Holds a challenge reply; absent fields default to ok false, pow_bits 14, min_dwell_ms 3500.
 */
package com.alvitra.app

data class VisitorChallengeResponse(
    val ok: Boolean = false,
    val challenge: String = "",
    val nonce: String = "",
    val pow_bits: Int = 14,
    val min_dwell_ms: Int = 3500
)
