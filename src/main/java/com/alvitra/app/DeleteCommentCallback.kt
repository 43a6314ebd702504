package com.alvitra.app

import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Result of deleting a story comment. On success the list is loaded again, which also brings the
 * count in the title and the footer up to date; on failure the comment stays.
 */
internal class DeleteCommentCallback(
    private val activity: StoryViewerActivity,
    private val item: StoryItem,
    private val items: MutableList<StoryCommentItem>,
    private val cAdapter: Ref.ObjectRef<StoryCommentsAdapter>,
    private val tvNo: TextView,
    private val tvTitle: TextView
) : Callback<BaseResponse> {

    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
        if (response.isSuccessful) {
            activity.loadComments(item, items, cAdapter.element, tvNo, tvTitle)
        } else {
            Toast.makeText(activity, activity.extractApiError(response, activity.getString(R.string.common_action_failed_code, response.code())), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
        Toast.makeText(activity, activity.getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
    }
}
