/*
 * Challenge reply with optional status, token and nonce, and bits defaulting to 12.
 */
package com.alvitra.app

data class RegChallengeResponse(
    val status: String? = null,
    val token: String? = null,
    val nonce: String? = null,
    val bits: Int = 12
)
