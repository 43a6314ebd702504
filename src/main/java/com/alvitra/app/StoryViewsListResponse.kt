/*
 * Story viewers with a status; the list defaults to empty.
 */
package com.alvitra.app

data class StoryViewsListResponse(
    val status: String = "success",
    val viewers: List<StoryViewerUser> = emptyList()
)
