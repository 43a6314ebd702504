/*
 * Reply to recording views: a status and a view-count map defaulting to empty.
 */
package com.alvitra.app

data class RecordViewsResponse(
    val status: String,
    val views: Map<String, Int> = emptyMap()
)
