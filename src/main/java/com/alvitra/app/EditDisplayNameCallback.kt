/*
 * Finishes a display-name change. On success it stores the new name in shared preferences and
 * refreshes the drawer header with the stored email and current avatar. It then reloads the
 * profile and its posts from the start, while failures only show a toast.
 */
package com.alvitra.app

import android.content.Context
import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditDisplayNameCallback(
    private val activity: UserProfileActivity,
    private val next: String
) : Callback<BaseResponse> {
    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
        if (response.isSuccessful) {
            activity.getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE).edit()
                .putString("DISPLAY_NAME", next).apply()

            val prefs = activity.getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
            val email = prefs.getString("EMAIL", "")
            val avatar = activity.userProfileImageUrl
            activity.updateDrawerHeader(next, email ?: "", avatar)

            Toast.makeText(activity, activity.getString(R.string.up_name_updated), Toast.LENGTH_SHORT).show()
            // Resetting the paging offset and the more-posts flag before both loads makes the post
            // list start again at the first page instead of appending to the old one.
            activity.offset = 0
            activity.hasMorePosts = true
            activity.loadProfile()
            activity.loadMorePosts()
        } else {
            Toast.makeText(activity, activity.getString(R.string.up_name_update_fail), Toast.LENGTH_SHORT).show()
        }
    }
    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
        Toast.makeText(activity, activity.getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
    }
}
