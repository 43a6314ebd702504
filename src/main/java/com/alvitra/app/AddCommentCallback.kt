package com.alvitra.app

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Result of sending a story comment. On success the input and the reply target are cleared, the
 * story takes the server's comment count and the list is loaded again; on failure the text stays
 * in the input so it can be sent again.
 */
internal class AddCommentCallback(
    private val etInput: EditText,
    private val replyParentId: Ref.ObjectRef<Int?>,
    private val layoutReply: LinearLayout,
    private val activity: StoryViewerActivity,
    private val item: StoryItem,
    private val items: MutableList<StoryCommentItem>,
    private val cAdapter: Ref.ObjectRef<StoryCommentsAdapter>,
    private val tvNo: TextView,
    private val tvTitle: TextView
) : Callback<StoryCommentAddResponse> {

    override fun onResponse(call: Call<StoryCommentAddResponse>, response: Response<StoryCommentAddResponse>) {
        val resp = response.body()
        if (response.isSuccessful && resp != null) {
            etInput.setText("")
            replyParentId.element = null
            layoutReply.visibility = View.GONE
            item.comments_count = resp.comments_count
            tvTitle.text = activity.getString(R.string.sv_comments_title, item.comments_count)
            activity.updateFooterCounts(item)
            activity.loadComments(item, items, cAdapter.element, tvNo, tvTitle)
        } else {
            Toast.makeText(activity, activity.extractApiError(response, activity.getString(R.string.comments_send_fail)), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFailure(call: Call<StoryCommentAddResponse>, t: Throwable) {
        Toast.makeText(activity, activity.getString(R.string.comments_send_fail), Toast.LENGTH_SHORT).show()
    }
}
