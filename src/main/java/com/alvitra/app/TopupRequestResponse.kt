/*
 * Result of submitting a top-up: a status, a message and the new request's id.
 */
package com.alvitra.app

data class TopupRequestResponse(
    val status: String,
    val message: String,
    val request_id: Int
)
