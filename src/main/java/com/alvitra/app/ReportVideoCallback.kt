package com.alvitra.app

import android.widget.Toast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** بعد نجاح البلاغ: إخفاء الفيديو والانتقال إلى أقرب فيديو متبقٍّ. */
class ReportVideoCallback(
    private val activity: FullScreenVideoActivity,
    private val post: Post,
) : Callback<BaseResponse> {
    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
        if (response.isSuccessful) {
            Toast.makeText(activity, activity.getString(R.string.fv_report_sent_hidden), Toast.LENGTH_SHORT).show()
            val oldCount = activity.videos.size
            // Captured before removal, because afterwards activePosition may index a different
            // video.
            val wasCurrent = activity.activePosition in 0 until oldCount && activity.videos[activity.activePosition].id == post.id
            val removedBefore = activity.videos.take(activity.activePosition.coerceAtLeast(0)).count { it.id == post.id }
            activity.videos.removeAll { it.id == post.id }
            activity.adapter.notifyDataSetChanged()
            if (activity.videos.isEmpty()) {
                activity.finish()
                return
            }
            // Keeps the playing video, or its slot, or the last one if the reported video was at
            // the end. For example, with 5 videos, active 4, and one removed, this gives 3.
            val nextPos = (activity.activePosition - removedBefore).coerceIn(0, activity.videos.size - 1)
            activity.activePosition = -1
            // Posted to the recycler so that scrolling and playback run after the data change is
            // handled.
            activity.recycler.post {
                activity.recycler.scrollToPosition(nextPos)
                activity.playVideoAt(nextPos)
                // The panel moves to the new video only if it was showing the reported one.
                if (activity.isCommentsOpen && wasCurrent) {
                    activity.openCommentsPanelFor(activity.videos[nextPos])
                }
            }
        }
    }

    override fun onFailure(call: Call<BaseResponse>, t: Throwable) { }
}
