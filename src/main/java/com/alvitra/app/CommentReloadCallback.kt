/*
 * Reloads the video comments panel for the post when the server reports success; error replies and
 * network failures are ignored.
 */
package com.alvitra.app

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommentReloadCallback(
    private val activity: FullScreenVideoActivity,
    private val post: Post,
) : Callback<BaseResponse> {
    override fun onResponse(call: Call<BaseResponse>, r: Response<BaseResponse>) {
        if (r.isSuccessful) activity.reloadPanelComments(post.id)
    }

    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {}
}
