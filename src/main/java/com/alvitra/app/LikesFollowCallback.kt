package com.alvitra.app

import android.widget.TextView
import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Result of following or unfollowing a user from the story likes sheet. The button, disabled
 * while the request runs, is enabled again on every outcome.
 */
internal class LikesFollowCallback(
    private val btn: TextView,
    private val user: StoryLikeUser,
    private val wasFollowing: Boolean,
    private val adapter: StoryLikesAdapter,
    private val position: Int,
    private val activity: StoryViewerActivity
) : Callback<BaseResponse> {

    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
        btn.isEnabled = true
        if (response.isSuccessful) {
            // Flipped from the state captured at tap time, so it matches the request that succeeded.
            user.is_following = !wasFollowing
            adapter.notifyItemChanged(position)
        } else {
            Toast.makeText(activity, activity.extractApiError(response, activity.getString(R.string.likes_follow_fail)), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
        btn.isEnabled = true
        Toast.makeText(activity, activity.getString(R.string.likes_follow_fail), Toast.LENGTH_SHORT).show()
    }
}
