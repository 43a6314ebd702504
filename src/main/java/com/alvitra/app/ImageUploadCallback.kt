/*
 * Reports the outcome of an image upload request: a successful response with a body passes its
 * image_url to the supplied function, while an error response or a network failure hides the
 * activity's progress dialog and shows a short toast.
 */
package com.alvitra.app

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ImageUploadCallback(
    private val callback: (String) -> Unit,
    private val activity: AppCompatActivity
) : Callback<UploadImageResponse> {

    override fun onResponse(
        call: Call<UploadImageResponse>,
        response: Response<UploadImageResponse>
    ) {
        if (response.isSuccessful && response.body() != null) {
            callback(response.body()!!.image_url)
        } else {
            activity.hideProgressDialog()
            Toast.makeText(
                activity,
                activity.getString(R.string.composer_img_upload_fail),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onFailure(
        call: Call<UploadImageResponse>,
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
