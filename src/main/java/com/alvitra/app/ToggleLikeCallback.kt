/*
 * Completes a like toggle on a video post. A successful reply applies the like locally through the
 * supplied function. When the server is unreachable or returns a code counted as unavailable, the
 * like is still applied locally and queued offline for the current user.
 */
package com.alvitra.app

import android.widget.Toast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** [applyLocalLike] يطبّق الإعجاب محلياً؛ عند تعذّر الوصول للخادم يُحفظ الإعجاب في الطابور. */
class ToggleLikeCallback(
    private val applyLocalLike: () -> Unit,
    private val activity: FullScreenVideoActivity,
    private val post: Post,
) : Callback<LikeResponse> {
    override fun onResponse(call: Call<LikeResponse>, response: Response<LikeResponse>) {
        if (response.isSuccessful) {
            applyLocalLike()
        } else if (OfflineStore.isServerUnavailableCode(response.code())) {
            applyLocalLike()
            OfflineStore.enqueueLikeToggle(activity, activity.currentUserId, post.id)
            Toast.makeText(activity, activity.getString(R.string.pd_like_queued), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFailure(call: Call<LikeResponse>, t: Throwable) {
        if (OfflineStore.isNetworkOrServerDown(t)) {
            applyLocalLike()
            OfflineStore.enqueueLikeToggle(activity, activity.currentUserId, post.id)
            Toast.makeText(activity, activity.getString(R.string.pd_like_queued), Toast.LENGTH_SHORT).show()
        } else {
            // Failures not counted as network or server outage are not queued; the like stays
            // unapplied.
            Toast.makeText(activity, activity.getString(R.string.pd_react_fail), Toast.LENGTH_SHORT).show()
        }
    }
}
