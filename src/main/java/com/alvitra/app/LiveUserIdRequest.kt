/*
 * Wraps one user id, which is required because it has no default.
 */
package com.alvitra.app

data class LiveUserIdRequest(
  val user_id: Int
)
