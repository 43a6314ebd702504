/*
 * Handles the reply to reporting a user. Success shows a long toast, empties the loaded posts,
 * sets the header post count to zero and redraws the list. Errors show the server's detail text or
 * a connection message.
 */
package com.alvitra.app

import android.widget.Toast
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReportUserCallback(
    private val activity: UserProfileActivity
) : Callback<BaseResponse> {
    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
        if (response.isSuccessful) {
            Toast.makeText(activity, activity.getString(R.string.up_report_user_ok), Toast.LENGTH_LONG).show()
            activity.profilePosts.clear()
            // A null header stays null. Otherwise only the count changes, which keeps it matching
            // the list cleared above.
            activity.profileHeader = activity.profileHeader?.copy(postsCount = 0)
            activity.rebuildList()
        } else {
            val err = response.errorBody()?.string() ?: ""
            val msg = try { JSONObject(err).optString("detail", activity.getString(R.string.post_report_fail)) } catch (e: Exception) { activity.getString(R.string.post_report_fail) }
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }
    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
        Toast.makeText(activity, activity.getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
    }
}
