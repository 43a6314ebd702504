package com.alvitra.app

import android.widget.Toast
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReportPostCallback(
    private val activity: UserProfileActivity,
    private val post: Post
) : Callback<BaseResponse> {
    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
        if (response.isSuccessful) {
            Toast.makeText(activity, activity.getString(R.string.post_report_sent_ok), Toast.LENGTH_SHORT).show()
            // Removes every entry with this post's id; unlike deletion, the header post count is
            // left unchanged.
            activity.profilePosts.removeAll { it.id == post.id }
            activity.rebuildList()
        } else {
            val err = response.errorBody()?.string() ?: ""
            // The "detail" field of a JSON error body is preferred; otherwise the generic report
            // failure text is shown.
            val msg = try { JSONObject(err).optString("detail", activity.getString(R.string.post_report_fail)) } catch (e: Exception) { activity.getString(R.string.post_report_fail) }
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }
    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
        Toast.makeText(activity, activity.getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
    }
}
