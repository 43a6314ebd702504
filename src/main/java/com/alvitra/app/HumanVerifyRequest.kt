/*
 * Holds the values sent with a challenge and its pow_nonce: durations, screen size, input and
 * event counts, and automation flags.
 */
package com.alvitra.app

/**
 * Only challenge, pow_nonce, dwell_ms, visible_ms, screen_w, screen_h, trusted_events_total,
 * scroll_steps and touch_count lack defaults, so every caller must supply them.
 */
data class HumanVerifyRequest(
    val challenge: String,
    val pow_nonce: String,
    val source: String = "android",
    val dwell_ms: Int,
    val visible_ms: Int,
    val webdriver: Boolean = false,
    val automation_flags: Int = 0,
    val languages_count: Int = 1,
    val screen_w: Int,
    val screen_h: Int,
    val tz_offset: Int = 0,
    val trusted_only: Boolean = true,
    val event_types_count: Int = 2,
    val trusted_events_total: Int,
    val scroll_px: Int = 0,
    val scroll_steps: Int,
    val touch_count: Int,
    val click_count: Int = 0,
    val wheel_steps: Int = 0,
    val key_count: Int = 0,
    val device_model: String = "",
)
