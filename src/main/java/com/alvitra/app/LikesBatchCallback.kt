package com.alvitra.app

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One page of a story's likes. A reset page replaces the list; later pages are appended. The
 * story takes the server's total and reaction summary, so the sheet title and the footer show them.
 */
internal class LikesBatchCallback(
    private val isLoading: Ref.BooleanRef,
    private val pbLoading: ProgressBar,
    private val reset: Boolean,
    private val items: MutableList<StoryLikeUser>,
    private val offset: Ref.IntRef,
    private val hasMore: Ref.BooleanRef,
    private val item: StoryItem,
    private val tvTitle: TextView,
    private val activity: StoryViewerActivity,
    private val tvEmpty: TextView,
    private val recycler: RecyclerView,
    private val adapter: StoryLikesAdapter
) : Callback<StoryLikesListResponse> {

    override fun onResponse(call: Call<StoryLikesListResponse>, response: Response<StoryLikesListResponse>) {
        isLoading.element = false
        pbLoading.visibility = View.GONE
        val resp = response.body()
        if (response.isSuccessful && resp != null) {
            if (reset) items.clear()
            items.addAll(resp.likes)
            offset.element += resp.likes.size
            hasMore.element = resp.has_more

            item.likes_count = resp.total
            item.reaction_summary = resp.reaction_summary
            tvTitle.text = activity.getString(R.string.sv_likes_title, item.likes_count)
            activity.updateFooterCounts(item)

            adapter.notifyDataSetChanged()
            tvEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            recycler.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        } else {
            Toast.makeText(activity, activity.extractApiError(response, activity.getString(R.string.likes_load_fail)), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * hasMore is left as it was, so a later scroll can retry the same offset.
     */
    override fun onFailure(call: Call<StoryLikesListResponse>, t: Throwable) {
        isLoading.element = false
        pbLoading.visibility = View.GONE
        Toast.makeText(activity, activity.getString(R.string.likes_load_fail), Toast.LENGTH_SHORT).show()
    }
}
