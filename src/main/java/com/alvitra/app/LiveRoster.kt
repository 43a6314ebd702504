/*
 * Groups speakers, listeners and hand requests with their counts, which are stored separately and
 * are not derived from the list sizes.
 */
package com.alvitra.app

data class LiveRoster(
  val speakers: List<LiveMember> = emptyList(),
  val listeners: List<LiveMember> = emptyList(),
  val hand_requests: List<LiveMember> = emptyList(),
  val speakers_count: Int = 0,
  val listeners_count: Int = 0
)
