/*
 * Pairs a user_id with the replacement text held in new_content.
 */
package com.alvitra.app

data class EditMessageRequest(
    val user_id: Int,
    val new_content: String,
)
