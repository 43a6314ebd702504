/*
 * Handles the server's reply to a one-sided delete of a chat message on the admin messages screen.
 * On success it removes the message from the activity's shared list and adapter; on an error reply
 * or failure the list is left as it was, and every outcome ends with a short toast.
 */
package com.alvitra.app

import android.view.View
import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ConfirmDeleteOneSidedCallback(
    private val activity: AdminMessagesActivity,
    private val msg: AdminChatMessageItem,
) : Callback<BaseResponse> {
    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
        if (response.isSuccessful) {
            // Matching by id finds the message at its current position; if it is no longer in the
            // list, indexOfFirst returns -1 and only the success toast runs.
            val idx = activity.messages.indexOfFirst { it.id == msg.id }
            if (idx >= 0) {
                activity.messages.removeAt(idx)
                // Notifying with the index the item was removed from keeps the adapter in step
                // with messages, e.g. removing index 3 of 5 shifts the last row up.
                activity.adapter.notifyItemRemoved(idx)
                activity.tvEmpty.visibility = if (activity.messages.isEmpty()) View.VISIBLE else View.GONE
            }
            Toast.makeText(activity, activity.getString(R.string.admin_del_mine_ok), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(activity, activity.getString(R.string.admin_del_fail), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
        // t.message may be null, so an empty string fills the format argument.
        Toast.makeText(activity, activity.getString(R.string.common_error_msg, t.message.orEmpty()), Toast.LENGTH_SHORT).show()
    }
}
