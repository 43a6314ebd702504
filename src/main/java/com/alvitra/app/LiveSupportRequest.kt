/*
 * Identifies sender and receiver by id, with an optional gift id and amount that both default to
 * null.
 */
package com.alvitra.app

data class LiveSupportRequest(
  val sender_id: Int,
  val receiver_id: Int,
  val gift_id: String? = null,
  val amount: Int? = null
)
