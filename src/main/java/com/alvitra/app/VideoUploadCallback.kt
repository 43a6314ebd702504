package com.alvitra.app

import android.widget.Toast
import java.io.File
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VideoUploadCallback(
    private val tempFile: File,
    private val chat: ChatActivity
) : Callback<UploadVideoResponse> {

    override fun onResponse(call: Call<UploadVideoResponse>, response: Response<UploadVideoResponse>) {
        // The temp file is removed whatever the server answered.
        tempFile.delete()
        if (response.isSuccessful && response.body() != null) {
            // Video messages pass zero as duration.
            chat.sendMediaMessage("video", null, response.body()!!.video_url, null, 0)
        } else {
            val err = response.errorBody()?.string() ?: ""
            // A JSON "detail" field becomes the toast text; missing detail or unparsable body uses
            // the generic failure string.
            val msg = try {
                JSONObject(err)
                    .optString("detail", chat.getString(R.string.composer_vid_upload_fail))
            } catch (_: Exception) {
                chat.getString(R.string.composer_vid_upload_fail)
            }
            Toast.makeText(chat, msg, Toast.LENGTH_LONG).show()
        }
    }

    override fun onFailure(call: Call<UploadVideoResponse>, t: Throwable) {
        tempFile.delete()
        Toast.makeText(
            chat,
            chat.getString(R.string.common_error_msg, t.message ?: ""),
            Toast.LENGTH_SHORT
        ).show()
    }
}
