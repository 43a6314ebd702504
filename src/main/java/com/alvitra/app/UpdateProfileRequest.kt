/*
 * Bundles a required user id with nullable profile fields, including a string-to-string
 * social_links map; each omitted argument defaults to null.
 */
package com.alvitra.app

data class UpdateProfileRequest(
    val user_id: Int,
    val display_name: String? = null,
    val bio: String? = null,
    val location: String? = null,
    val public_phone: String? = null,
    val job_title: String? = null,
    val website: String? = null,
    val social_links: Map<String, String>? = null,
    val birth_date: String? = null,
    val birth_date_visibility: String? = null
)
