/*
 * Behaves like CommentReloadCallback: a successful reply reloads the panel's comments for this
 * post, while error replies and network failures are silently ignored.
 */
package com.alvitra.app

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** مطابق لـ [CommentReloadCallback]: يعيد تحميل تعليقات اللوحة عند النجاح. */
class CommentReloadCallbackB(
    private val activity: FullScreenVideoActivity,
    private val post: Post,
) : Callback<BaseResponse> {
    override fun onResponse(call: Call<BaseResponse>, r: Response<BaseResponse>) {
        if (r.isSuccessful) activity.reloadPanelComments(post.id)
    }

    override fun onFailure(call: Call<BaseResponse>, t: Throwable) { }
}
