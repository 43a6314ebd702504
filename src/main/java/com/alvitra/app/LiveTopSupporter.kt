/*
 * Holds one supporter entry: user id, display name, an optional image URL and the total amount.
 */
package com.alvitra.app

data class LiveTopSupporter(
  val user_id: Int = 0,
  val display_name: String = "",
  val profile_image_url: String? = null,
  val total_amount: Double = 0.0
)
