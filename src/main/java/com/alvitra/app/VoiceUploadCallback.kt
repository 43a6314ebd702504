/*
 * After a recorded voice file is uploaded, this callback sends an audio chat message pointing at
 * the returned URL through the activity's sendPayload. The local file is deleted first in both
 * callbacks, whatever the outcome.
 */
package com.alvitra.app

import android.widget.Toast
import java.io.File
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class VoiceUploadCallback(
    private val file: File,
    private val activity: AdminMessagesActivity,
    private val durationSec: Int,
) : Callback<UploadAudioResponse> {
    override fun onResponse(call: Call<UploadAudioResponse>, response: Response<UploadAudioResponse>) {
        file.delete()
        if (response.isSuccessful && response.body() != null) {
            val audioUrl = response.body()!!.audio_url
            // content is empty because the audio travels as audio_url, with the duration in
            // seconds given to this callback.
            activity.sendPayload(
                AdminChatSendRequest(
                    message_type = "audio",
                    content = "",
                    audio_url = audioUrl,
                    audio_duration = durationSec,
                ),
            )
        } else {
            // A non-2xx reply or an empty body sends no chat message.
            Toast.makeText(activity, activity.getString(R.string.chat_audio_upload_fail), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFailure(call: Call<UploadAudioResponse>, t: Throwable) {
        file.delete()
        Toast.makeText(activity, activity.getString(R.string.common_error_msg, t.message.orEmpty()), Toast.LENGTH_SHORT).show()
    }
}
