/*
 * Handles the reply to pinning or unpinning a profile post. On success it shows the server's
 * message, or falls back to a pin or unpin string chosen by whether a new pin id was sent. It then
 * reloads the profile and posts from the first page.
 */
package com.alvitra.app

import android.widget.Toast
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PinPostCallback(
    private val nextPinId: Int?,
    private val activity: UserProfileActivity
) : Callback<PinnedPostResponse> {
    override fun onResponse(call: Call<PinnedPostResponse>, response: Response<PinnedPostResponse>) {
        if (response.isSuccessful) {
            val msg = response.body()?.message
                ?: activity.getString(if (nextPinId != null) R.string.up_pinned_ok else R.string.up_unpinned_ok)
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            activity.offset = 0
            activity.hasMorePosts = true
            activity.loadProfile()
            activity.loadMorePosts()
        } else {
            val err = response.errorBody()?.string() ?: ""
            // Prefers the "detail" text of the JSON error body. Anything that fails to parse falls
            // back to the generic pin-failure string.
            val msg = try { JSONObject(err).optString("detail", activity.getString(R.string.up_pin_fail)) } catch (e: Exception) { activity.getString(R.string.up_pin_fail) }
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }
    override fun onFailure(call: Call<PinnedPostResponse>, t: Throwable) {
        Toast.makeText(activity, activity.getString(R.string.common_conn_err_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
    }
}
