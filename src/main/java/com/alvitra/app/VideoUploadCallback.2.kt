package com.alvitra.app

import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VideoUploadCallback(
    private val callback: (String) -> Unit,
    private val activity: HomeActivity
) : Callback<UploadVideoResponse> {

    override fun onResponse(
        call: Call<UploadVideoResponse>,
        response: Response<UploadVideoResponse>
    ) {
        // Success hands the uploaded URL to the callback without hiding the progress dialog; every
        // failure path hides it before showing a toast.
        if (response.isSuccessful && response.body() != null) {
            callback(response.body()!!.video_url)
        } else {
            activity.hideProgressDialog()
            Toast.makeText(
                activity,
                activity.getString(R.string.composer_vid_upload_fail),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * A null throwable message is formatted as an empty string.
     */
    override fun onFailure(
        call: Call<UploadVideoResponse>,
        t: Throwable
    ) {
        activity.hideProgressDialog()
        Toast.makeText(
            activity,
            activity.getString(R.string.common_error_msg, t.message ?: ""),
            Toast.LENGTH_SHORT
        ).show()
    }
}
