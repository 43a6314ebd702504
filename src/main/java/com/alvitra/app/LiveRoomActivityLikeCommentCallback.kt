/*
 * Ignores the LiveCommentLikeResponse reply and any network failure, so nothing on screen is
 * updated from this request's result.
 */
package com.alvitra.app

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class LiveRoomActivityLikeCommentCallback : Callback<LiveCommentLikeResponse> {
    override fun onResponse(
        c: Call<LiveCommentLikeResponse>,
        r: Response<LiveCommentLikeResponse>
    ) {}

    override fun onFailure(
        c: Call<LiveCommentLikeResponse>,
        t: Throwable
    ) {}
}
