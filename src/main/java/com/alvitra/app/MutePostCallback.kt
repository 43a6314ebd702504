/*
 * Toggles a post's mute state. It reads the server's current status, sends the opposite request
 * for the current user and hands that reply to the matching toast callback.
 */
package com.alvitra.app

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MutePostCallback(
    private val post: Post,
    private val activity: UserProfileActivity
) : Callback<MuteStatusResponse> {
    override fun onResponse(call: Call<MuteStatusResponse>, response: Response<MuteStatusResponse>) {
        // An error code, an empty body or a network failure ends the chain silently, so no mute or
        // unmute request is sent.
        if (response.isSuccessful && response.body() != null) {
            val o = response.body()!!
            val muted = if (o.muted) true else false
            if (muted) {
                // unmutePost işlemini başlatır.
                RetrofitClient.instance.unmutePost(post.id, activity.currentUserId)
                    .enqueue(MuteRemovedCallback(activity))
            } else {
                // mutePost işlemini başlatır.
                RetrofitClient.instance.mutePost(post.id, activity.currentUserId)
                    .enqueue(MuteAddedCallback(activity))
            }
        }
    }
    override fun onFailure(call: Call<MuteStatusResponse>, t: Throwable) {}
}
