package com.alvitra.app

import android.app.Activity
import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import org.json.JSONObject

/**
 * Report result of a post, shared by the home feed and the profile screen: each screen has its
 * own constructor, which says how the reported post leaves that screen's list.
 */
class ReportPostCallback private constructor(
    private val activity: Activity,
    private val post: Post,
    private val removePost: () -> Unit
) : Callback<BaseResponse> {

    /**
     * Home feed: removes every post with this id, then hands the trimmed list to the adapter.
     */
    constructor(activity: HomeActivity, post: Post) : this(activity, post, {
        activity.posts.removeAll { it.id == post.id }
        activity.adapter.updatePosts(activity.posts)
    })

    /**
     * Profile: removes every entry with this post's id; unlike deletion, the header post count
     * is left unchanged.
     */
    constructor(activity: UserProfileActivity, post: Post) : this(activity, post, {
        activity.profilePosts.removeAll { it.id == post.id }
        activity.rebuildList()
    })

    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
        if (response.isSuccessful) {
            Toast.makeText(
                activity,
                activity.getString(R.string.post_report_sent_ok),
                Toast.LENGTH_SHORT
            ).show()
            removePost()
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
