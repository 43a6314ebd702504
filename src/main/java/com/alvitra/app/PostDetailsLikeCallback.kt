/*
 * Applies the server's answer to a like request on the post details screen: success updates the
 * activity's post, views and offline cache, while an unavailable server or network failure applies
 * the like locally through the supplied lambda and queues a toggle.
 */
package com.alvitra.app

import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PostDetailsLikeCallback(
    private val emoji: String?,
    private val post: Post,
    private val activity: PostDetailsActivity,
    private val applyLocalLike: () -> Unit
) : Callback<LikeResponse> {
    override fun onResponse(call: Call<LikeResponse>, response: Response<LikeResponse>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            val isNowLiked = body.is_liked_by_me
            // A confirmed like with no reaction from the server uses the chosen emoji, or a heart
            // by default.
            val reaction = if (isNowLiked) body.my_reaction ?: (emoji ?: "\u2764\ufe0f") else null
            val fallback = if (isNowLiked) {
                // Fallback count for when the body has none: liking an already-liked post keeps
                // the count (5 stays 5), otherwise 5 becomes 6; unliking gives 4.
                if (post.is_liked_by_me == true) post.likes_count ?: 0 else (post.likes_count ?: 0) + 1
            } else {
                (post.likes_count ?: 0) - 1
            }
            // Only the fallback is clamped, so unliking a post counted 0 shows 0, not -1.
            val resolvedLikes = body.likes_count ?: fallback.coerceAtLeast(0)
            activity.currentPost = post.copy(
                likes_count = resolvedLikes,
                is_liked_by_me = isNowLiked,
                my_reaction = reaction,
                reaction_summary = body.reaction_summary
            )
            activity.tvLikeIcon.text = reaction ?: "\ud83e\udd0d"
            activity.tvLikesCount.text = resolvedLikes.toString()
            OfflineStore.updateCachedPostLike(activity, activity.currentUserId, post.id, isNowLiked, resolvedLikes)
        } else if (OfflineStore.isServerUnavailableCode(response.code())) {
            applyLocalLike()
            OfflineStore.enqueueLikeToggle(activity, activity.currentUserId, post.id)
            Toast.makeText(activity, activity.getString(R.string.pd_like_queued), Toast.LENGTH_SHORT).show()
        }
    }
    override fun onFailure(call: Call<LikeResponse>, t: Throwable) {
        if (OfflineStore.isNetworkOrServerDown(t)) {
            applyLocalLike()
            OfflineStore.enqueueLikeToggle(activity, activity.currentUserId, post.id)
            Toast.makeText(activity, activity.getString(R.string.pd_like_queued), Toast.LENGTH_SHORT).show()
        }
    }
}
