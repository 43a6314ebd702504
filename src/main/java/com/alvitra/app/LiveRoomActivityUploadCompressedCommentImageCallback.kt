/*
 * Stores an uploaded comment image's returned path as the pending image, starts the upload
 * cooldown and shows a thumbnail; an error reply shows a toast instead.
 */
package com.alvitra.app

import android.view.View
import android.widget.Toast
import com.bumptech.glide.Glide
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class LiveRoomActivityUploadCompressedCommentImageCallback(
    private val activity: LiveRoomActivity
) : Callback<LiveUploadImageResponse> {
    override fun onResponse(
        call: Call<LiveUploadImageResponse>,
        response: Response<LiveUploadImageResponse>
    ) {
        val url = response.body()?.image_url
        // A 2xx reply without an image_url counts as a failure.
        if (response.isSuccessful && !url.isNullOrEmpty()) {
            activity.pendingImgUrl = url
            // Block further image uploads for 8 seconds
            activity.imageCooldownUntil = System.currentTimeMillis() + 8000
            activity.layoutPendingImg.visibility = View.VISIBLE
            // The reply holds a path, so it is joined to a fixed host before Glide loads it.
            Glide.with(activity).load("https://app.example" + url).into(activity.imgPendingThumb)
        } else {
            Toast.makeText(activity, activity.getString(R.string.live_img_wait_err), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFailure(
        call: Call<LiveUploadImageResponse>,
        t: Throwable
    ) {}
}
