/*
 * Applies a like result from the server to one StoryItem and redraws its footer counts, or shows a
 * short toast when the call fails; on any failure the item is left unchanged.
 */
package com.alvitra.app

import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class LikeCallback(
    private val item: StoryItem,
    private val activity: StoryViewerActivity
) : Callback<StoryLikeResponse> {

    override fun onResponse(call: Call<StoryLikeResponse>, response: Response<StoryLikeResponse>) {
        val resp = response.body()
        // A successful status with an empty body also takes the error branch, showing
        // extractApiError's message with pd_react_fail passed as its second argument.
        if (response.isSuccessful && resp != null) {
            item.is_liked = resp.liked
            // Fall back to the default heart when the server omits the reaction of a like
            item.my_reaction = resp.my_reaction ?: if (resp.liked) "❤️" else null
            item.likes_count = resp.likes_count
            item.reaction_summary = resp.reaction_summary
            activity.updateFooterCounts(item)
        } else {
            Toast.makeText(activity, activity.extractApiError(response, activity.getString(R.string.pd_react_fail)), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFailure(call: Call<StoryLikeResponse>, t: Throwable) {
        Toast.makeText(activity, activity.getString(R.string.likes_server_err), Toast.LENGTH_SHORT).show()
    }
}
