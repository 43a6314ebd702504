/*
 * Body of a story report: a user id, a reason and details, which default to empty.
 */
package com.alvitra.app

data class StoryReportRequest(
    val user_id: Int,
    val reason: String,
    val details: String = ""
)
