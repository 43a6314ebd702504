/*
 * Handles the server's reply to sending a comment from the video comments panel. On success it
 * empties the input, clears any reply target, hides the replying-to bar, restores the default hint
 * and reloads the panel's comments for the post. On an error reply it shows the server's detail
 * text or a generic failure message.
 */
package com.alvitra.app

import android.view.View
import android.widget.Toast

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** نتيجة إرسال تعليق من لوحة تعليقات الفيديو: يعيد تفعيل زر الإرسال ويُفرغ الحقل عند النجاح. */
class BindCommentInputStateCallback(
    private val activity: FullScreenVideoActivity,
    private val post: Post,
) : Callback<BaseResponse> {
    override fun onResponse(call: Call<BaseResponse>, r: Response<BaseResponse>) {
        // Re-enabled before checking the outcome, as onFailure also does, so the user can always
        // retry after any reply.
        activity.btnVideoSendComment.isEnabled = true
        if (r.isSuccessful) {
            activity.etVideoCommentInput.text.clear()
            activity.replyingToComment = null
            activity.layoutVideoReplyingTo.visibility = View.GONE
            activity.etVideoCommentInput.hint = activity.getString(R.string.comments_write_hint)
            activity.reloadPanelComments(post.id)
        } else {
            // An empty or non-JSON error body makes JSONObject throw, so the catch gives the
            // generic text; a JSON object without detail gets the same text through optString's
            // default.
            val err = r.errorBody()?.string().orEmpty()
            val msg = try {
                JSONObject(err).optString("detail", activity.getString(R.string.fv_comment_send_fail))
            } catch (e: Exception) {
                activity.getString(R.string.fv_comment_send_fail)
            }
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
        activity.btnVideoSendComment.isEnabled = true
        Toast.makeText(activity, activity.getString(R.string.common_server_conn_err_msg), Toast.LENGTH_SHORT).show()
    }
}
