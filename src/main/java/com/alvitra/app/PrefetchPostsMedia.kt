/*
 * Runs one blocking Retrofit request per post, in list order, so it must be called off the main
 * thread.
 */
package com.alvitra.app

import android.content.Context

/** Fetches and caches the comments of the first 10 posts. */
internal fun prefetchPostsMedia(posts: List<Post>, userId: Int, appCtx: Context) {
    val top = posts.take(10)
    top.forEach { p: Post ->
        try {
            // Unsuccessful or empty responses are skipped, and any exception is caught, so the
            // loop moves on to the next post.
            RetrofitClient.getInstance().getComments(p.id, userId).execute().let { resp ->
                if (resp.isSuccessful && resp.body() != null) {
                    OfflineStore.saveComments(appCtx, p.id, resp.body()!!.comments)
                }
            }
        } catch (e: Exception) {}
    }
}
