package com.alvitra.app

import android.view.View
import android.widget.TextView
import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Replaces the sheet's comments with the server's list. The story's comment count follows the
 * list's size, so the sheet title and the footer show it.
 */
internal class LoadCommentsCallback(
    private val items: MutableList<StoryCommentItem>,
    private val item: StoryItem,
    private val tvTitle: TextView,
    private val activity: StoryViewerActivity,
    private val tvNo: TextView,
    private val cAdapter: StoryCommentsAdapter
) : Callback<StoryCommentsResponse> {

    override fun onResponse(call: Call<StoryCommentsResponse>, response: Response<StoryCommentsResponse>) {
        val resp = response.body()
        if (response.isSuccessful && resp != null) {
            items.clear()
            items.addAll(resp.comments)
            cAdapter.notifyDataSetChanged()
            tvNo.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            item.comments_count = items.size
            tvTitle.text = activity.getString(R.string.sv_comments_title, item.comments_count)
            activity.updateFooterCounts(item)
        } else {
            Toast.makeText(activity, activity.extractApiError(response, activity.getString(R.string.likes_server_err)), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFailure(call: Call<StoryCommentsResponse>, t: Throwable) {
        Toast.makeText(activity, activity.getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
    }
}
