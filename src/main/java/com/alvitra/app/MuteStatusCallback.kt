/*
 * Toggles a post's mute state for the current user based on the server's reported state: a muted
 * post gets an unmute request handled by MutedOnCallback, and any other post gets a mute request
 * handled by MutedOffCallback.
 */
package com.alvitra.app

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MuteStatusCallback(
    private val post: Post,
    private val activity: HomeActivity
) : Callback<MuteStatusResponse> {

    override fun onResponse(
        call: Call<MuteStatusResponse>,
        response: Response<MuteStatusResponse>
    ) {
        // An error code or a missing body sends no follow-up request, and network failures are
        // ignored as well.
        if (response.isSuccessful && response.body() != null) {
            val muted = response.body()!!.muted
            if (muted) {
                RetrofitClient.getInstance()
                    .unmutePost(post.id, activity.currentUserId)
                    .enqueue(MutedOnCallback(activity))
            } else {
                RetrofitClient.getInstance()
                    .mutePost(post.id, activity.currentUserId)
                    .enqueue(MutedOffCallback(activity))
            }
        }
    }

    override fun onFailure(
        call: Call<MuteStatusResponse>,
        t: Throwable
    ) {
    }
}
