/*
 * Lists post ids whose views are recorded for a user, whose id defaults to 0.
 */
package com.alvitra.app

data class RecordViewsRequest(
    val user_id: Int = 0,
    val post_ids: List<Int>
)
