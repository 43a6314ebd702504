/*
 * Request payload carrying a single user id for a story view.
 */
package com.alvitra.app

data class StoryViewRequest(val user_id: Int)
