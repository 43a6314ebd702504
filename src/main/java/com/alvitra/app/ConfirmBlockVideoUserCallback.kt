/*
 * After the server accepts a block, shows a toast naming the blocked user and asks the video
 * activity to remove videos by that user id, not just this post. Error replies and network
 * failures give no message.
 */
package com.alvitra.app

import android.widget.Toast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** بعد نجاح الحظر: إشعار ثم إزالة فيديوهات المستخدم المحظور؛ بدون تسجيل عند الفشل. */
class ConfirmBlockVideoUserCallback(
    private val activity: FullScreenVideoActivity,
    private val post: Post,
) : Callback<BaseResponse> {
    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
        if (response.isSuccessful) {
            Toast.makeText(
                activity,
                activity.getString(R.string.fv_blocked_toast_fmt, post.username),
                Toast.LENGTH_SHORT,
            ).show()
            activity.removeVideosByUser(post.user_id)
        }
    }

    override fun onFailure(call: Call<BaseResponse>, t: Throwable) { }
}
