/*
 * Public config payload that drives guest mode, with defaults for missing fields.
 */
package com.alvitra.app

data class PublicConfigResponse(
    val status: String = "success",
    val guest_mode_enabled: Boolean = true,
    val guest_account_name: String = "تواصل",
    val guest_welcome_text: String = "",
    val google_client_id: String? = null
)
