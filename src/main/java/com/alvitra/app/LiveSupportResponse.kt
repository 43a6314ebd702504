/*
 * Reports the outcome of a support action. Status defaults to "success" and combo count to 1. Room
 * totals and rank default to zero, and the balance, message and summary default to null.
 */
package com.alvitra.app

data class LiveSupportResponse(
  val status: String = "success",
  val message: String? = null,
  val sender_sc_balance: Double? = null,
  val combo_count: Int = 1,
  val sender_total_in_room: Double = 0.0,
  val receiver_total_in_room: Double = 0.0,
  val supporter_rank: Int = 0,
  val support_summary: LiveSupportSummary? = null
)
