/*
 * Holds a room's star total, its top supporters, and per-receiver totals keyed by string.
 */
package com.alvitra.app

data class LiveSupportSummary(
  val room_total_stars: Double = 0.0,
  val top_supporters: List<LiveTopSupporter> = emptyList(),
  val receiver_totals: Map<String, Double> = emptyMap()
)
