package com.alvitra.app

/**
 * One signed-in device; brand and model may be missing.
 */
data class UserSessionItem(
    val device_id: String? = null,
    val device_brand: String? = null,
    val device_model: String? = null,
    val last_active: String
)
