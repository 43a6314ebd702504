/*
 * Reports the outcome of blocking a user from their profile. Success toasts the user's name and
 * closes the screen, an HTTP error toasts the server's reason, and a network failure toasts the
 * exception message.
 */
package com.alvitra.app

import android.widget.Toast
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConfirmGlobalBlockUserCallback(
    private val activity: UserProfileActivity,
    private val targetName: String
) : Callback<BaseResponse> {
    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
        if (response.isSuccessful) {
            Toast.makeText(activity, activity.getString(R.string.post_block_ok, targetName), Toast.LENGTH_SHORT).show()
            activity.finish()
        } else {
            val err = response.errorBody()?.string() ?: ""
            // Uses the "detail" field of the JSON error body when it is present. A missing field
            // falls back to the generic block-failure string, and so does text that is not a JSON
            // object.
            val msg = try { JSONObject(err).optString("detail", activity.getString(R.string.post_block_fail)) } catch (e: Exception) { activity.getString(R.string.post_block_fail) }
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }
    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
        Toast.makeText(activity, activity.getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
    }
}
