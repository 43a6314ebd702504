/*
 * Reports the result of a permissions save for ChatActivity: only a successful HTTP response shows
 * a confirmation toast.
 */
package com.alvitra.app

import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatPermissionsCallback(
    private val chat: ChatActivity
) : Callback<BaseResponse> {
    override fun onResponse(c: Call<BaseResponse>, r: Response<BaseResponse>) {
        if (r.isSuccessful) {
            Toast.makeText(chat, chat.getString(R.string.chat_perms_saved), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Failed requests show nothing to the user.
     */
    override fun onFailure(c: Call<BaseResponse>, t: Throwable) { }
}
