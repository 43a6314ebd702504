/*
 * Carries the status and message fields of a plain server reply.
 */
package com.alvitra.app

data class BaseResponse(
    val status: String,
    val message: String
)
