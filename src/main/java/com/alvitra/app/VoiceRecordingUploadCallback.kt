/*
 * Finishes a voice recording upload for ChatActivity: a successful response with a body sends an
 * audio message with the returned URL and durationSec; anything else shows a toast.
 */
package com.alvitra.app

import android.widget.Toast
import java.io.File
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VoiceRecordingUploadCallback(
    private val file: File,
    private val chat: ChatActivity,
    private val durationSec: Int
) : Callback<UploadAudioResponse> {
    override fun onResponse(call: Call<UploadAudioResponse>, response: Response<UploadAudioResponse>) {
        // The file is deleted before the result is checked, so it is removed on success and
        // failure alike.
        file.delete()
        if (response.isSuccessful && response.body() != null) {
            chat.sendMediaMessage("audio", null, null, response.body()!!.audio_url, durationSec)
        } else {
            Toast.makeText(chat, chat.getString(R.string.chat_audio_upload_fail), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFailure(call: Call<UploadAudioResponse>, t: Throwable) {
        file.delete()
        Toast.makeText(
            chat,
            chat.getString(R.string.common_error_msg, t.message ?: ""),
            Toast.LENGTH_SHORT
        ).show()
    }
}
