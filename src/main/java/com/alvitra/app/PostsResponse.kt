/*
 * Holds a posts reply: a status, the posts and a count.
 */
package com.alvitra.app

data class PostsResponse(val status: String, val posts: List<Post>, val count: Int)
