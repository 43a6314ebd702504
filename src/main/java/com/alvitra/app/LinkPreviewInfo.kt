/*
 * Describes one link preview; url is the only non-null field, and its blank default hides the
 * card.
 */
package com.alvitra.app

data class LinkPreviewInfo(
    val url: String = "",
    val domain: String? = null,
    val site_name: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image_url: String? = null,
    val type: String? = "link",
    val is_fallback: Boolean? = false
)
