package com.alvitra.app

import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import org.json.JSONObject

class ReportPostCallback(
    private val activity: HomeActivity,
    private val post: Post
) : Callback<BaseResponse> {

    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
        if (response.isSuccessful) {
            Toast.makeText(
                activity,
                activity.getString(R.string.post_report_sent_ok),
                Toast.LENGTH_SHORT
            ).show()
            // Removes every post with this id, then hands the trimmed list to the adapter.
            activity.posts.removeAll { it.id == post.id }
            activity.adapter.updatePosts(activity.posts)
        } else {
            val err = response.errorBody()?.string() ?: ""
            // Empty or non-JSON error bodies throw and fall back to the generic failure text, as
            // does JSON lacking "detail".
            val msg = try {
                JSONObject(err).optString(
                    "detail",
                    activity.getString(R.string.post_report_fail)
                )
            } catch (e: Exception) {
                activity.getString(R.string.post_report_fail)
            }
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A null throwable message is formatted as an empty string.
     */
    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
        Toast.makeText(
            activity,
            activity.getString(R.string.common_error_msg, t.message ?: ""),
            Toast.LENGTH_SHORT
        ).show()
    }
}
