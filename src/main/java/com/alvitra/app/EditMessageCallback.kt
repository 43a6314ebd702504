/*
 * Applies the server's edited copy of a message to the admin chat list. A reply counts as success
 * only when it is 2xx and carries a message; that message then replaces the list entry with the
 * same id.
 */
package com.alvitra.app

import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class EditMessageCallback(
    private val activity: AdminMessagesActivity,
) : Callback<AdminChatSendResponse> {
    override fun onResponse(call: Call<AdminChatSendResponse>, response: Response<AdminChatSendResponse>) {
        if (!response.isSuccessful || response.body()?.message == null) {
            Toast.makeText(activity, activity.getString(R.string.admin_edit_msg_fail), Toast.LENGTH_SHORT).show()
            return
        }
        // The check above ensures both body and message are non-null here.
        val updated = response.body()!!.message!!
        val idx = activity.messages.indexOfFirst { it.id == updated.id }
        // If no entry has that id, the edit is dropped with no toast.
        if (idx >= 0) {
            activity.messages[idx] = updated
            activity.adapter.notifyItemChanged(idx)
        }
    }

    override fun onFailure(call: Call<AdminChatSendResponse>, t: Throwable) {
        Toast.makeText(activity, activity.getString(R.string.common_error_msg, t.message.orEmpty()), Toast.LENGTH_SHORT).show()
    }
}
