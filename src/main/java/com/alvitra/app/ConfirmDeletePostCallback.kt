/*
 * Reacts to the server's reply after a post is deleted or unshared from the profile screen.
 * Success shows the matching toast, removes the post locally and redraws the list. An HTTP error
 * toasts its status code, and a network failure toasts the exception message.
 */
package com.alvitra.app

import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConfirmDeletePostCallback(
    private val activity: UserProfileActivity,
    private val isRepost: Boolean,
    private val post: Post
) : Callback<BaseResponse> {
    override fun onResponse(c: Call<BaseResponse>, r: Response<BaseResponse>) {
        if (r.isSuccessful) {
            Toast.makeText(
                activity,
                activity.getString(if (isRepost) R.string.post_unshare_ok else R.string.post_del_ok),
                Toast.LENGTH_SHORT
            ).show()

            // Çıkarılan postu listeden sil ve adet bilgisini güncelle.
            activity.profilePosts.removeAll { it.id == post.id }
            // Lowers the count by one but never below zero: 3 gives 2, and a null count is read as
            // 1 and gives 0. A null header stays null.
            activity.profileHeader = activity.profileHeader?.copy(
                postsCount = maxOf(0, (activity.profileHeader?.postsCount ?: 1) - 1)
            )
            activity.rebuildList()
        } else {
            Toast.makeText(
                activity,
                activity.getString(R.string.common_action_failed_code, r.code()),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
    override fun onFailure(c: Call<BaseResponse>, t: Throwable) {
        Toast.makeText(activity, activity.getString(R.string.common_conn_err_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
    }
}
