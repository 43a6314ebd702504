/*
 * Applies the server's updated reactions, own reaction and like count for one comment to the open
 * video comments panel. The update is dropped when the panel now shows another post's comments,
 * and failures are ignored.
 */
package com.alvitra.app

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** يحدّث تفاعلات التعليق في القائمة إن كانت لوحة التعليقات ما زالت لنفس الفيديو. */
class CommentReactionCallback(
    private val activity: FullScreenVideoActivity,
    private val post: Post,
    private val comment: Comment,
) : Callback<ReactCommentResponse> {
    override fun onResponse(call: Call<ReactCommentResponse>, response: Response<ReactCommentResponse>) {
        if (response.isSuccessful && response.body() != null && activity.activeCommentsPostId == post.id) {
            val body = response.body()!!
            // Found by id rather than by a saved position, since the list may have been reloaded
            // meanwhile; a comment no longer present leaves everything unchanged.
            val idx = activity.commentsList.indexOfFirst { it.id == comment.id }
            if (idx >= 0) {
                activity.commentsList[idx] = activity.commentsList[idx].copy(
                    reactions = body.reactions,
                    my_reaction = body.my_reaction,
                    likes_count = body.likes_count,
                )
                activity.commentsAdapter.updateComments(activity.commentsList)
                // Only signed-in users get the updated list cached offline for this post.
                if (!activity.isGuestMode) OfflineStore.saveComments(activity, post.id, activity.commentsList)
            }
        }
    }

    override fun onFailure(call: Call<ReactCommentResponse>, t: Throwable) { }
}
