/*
 * Reply to a story view, with a count defaulting to zero.
 */
package com.alvitra.app

data class StoryViewResponse(val status: String, val views_count: Int = 0)
