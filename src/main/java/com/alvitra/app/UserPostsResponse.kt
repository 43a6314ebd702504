/*
 * Pairs a status string with a list of Post values and a separate integer count.
 */
package com.alvitra.app

data class UserPostsResponse(
    val status: String,
    val posts: List<Post>,
    val count: Int
)
