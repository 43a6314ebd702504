package com.alvitra.app

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Video upload result, shared by the chat screen and the post composer: each screen has its own
 * constructor saying what happens to the uploaded URL and to a failure. onFailed gets the error
 * body of an unsuccessful response, or the throwable of a failed request.
 */
class VideoUploadCallback private constructor(
    private val onUploaded: (String) -> Unit,
    private val onFailed: (String?, Throwable?) -> Unit
) : Callback<UploadVideoResponse> {

    /**
     * Chat: the temp file is removed whatever the server answered; success sends a video message.
     */
    constructor(tempFile: File, chat: ChatActivity) : this(
        onUploaded = { url ->
            tempFile.delete()
            // Video messages pass zero as duration.
            chat.sendMediaMessage("video", null, url, null, 0)
        },
        onFailed = { err, t ->
            tempFile.delete()
            if (t != null) {
                Toast.makeText(
                    chat,
                    chat.getString(R.string.common_error_msg, t.message ?: ""),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // A JSON "detail" field becomes the toast text; missing detail or unparsable body
                // uses the generic failure string.
                val msg = try {
                    JSONObject(err ?: "")
                        .optString("detail", chat.getString(R.string.composer_vid_upload_fail))
                } catch (_: Exception) {
                    chat.getString(R.string.composer_vid_upload_fail)
                }
                Toast.makeText(chat, msg, Toast.LENGTH_LONG).show()
            }
        }
    )

    /**
     * Post composer (ProfilePostComposerHelper): success hands the uploaded URL to the callback without hiding the progress
     * dialog; every failure path hides it before showing a toast. A null throwable message is
     * formatted as an empty string.
     */
    constructor(callback: (String) -> Unit, activity: AppCompatActivity) : this(
        onUploaded = callback,
        onFailed = { _, t ->
            activity.hideProgressDialog()
            Toast.makeText(
                activity,
                if (t == null) activity.getString(R.string.composer_vid_upload_fail)
                else activity.getString(R.string.common_error_msg, t.message ?: ""),
                Toast.LENGTH_SHORT
            ).show()
        }
    )

    override fun onResponse(call: Call<UploadVideoResponse>, response: Response<UploadVideoResponse>) {
        if (response.isSuccessful && response.body() != null) {
            onUploaded(response.body()!!.video_url)
        } else {
            onFailed(response.errorBody()?.string() ?: "", null)
        }
    }

    override fun onFailure(call: Call<UploadVideoResponse>, t: Throwable) {
        onFailed(null, t)
    }
}
