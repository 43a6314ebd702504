/*
 * Handles the reply to a contact request sent from the admin messages screen. On success it marks
 * the request, with its note, in the activity's permission state and swaps any earlier system
 * notice of a request for the one the server returns. It then refreshes the list, scroll position
 * and empty-state label, and reapplies the permission-driven UI. Error replies and failures only
 * show a toast.
 */
package com.alvitra.app

import android.view.View
import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ContactRequestCallback(
    private val activity: AdminMessagesActivity,
    private val note: String,
) : Callback<AdminChatContactResponse> {
    override fun onResponse(call: Call<AdminChatContactResponse>, response: Response<AdminChatContactResponse>) {
        if (response.isSuccessful) {
            // copy keeps every other permission field, and this must run before applyPermissionsUi
            // below reads perms.
            activity.perms = activity.perms.copy(
                contact_requested = true,
                contact_request_note = note,
            )
            // Drops system messages whose text starts with either fixed prefix, so an older
            // request notice is not shown next to the new one.
            activity.messages.removeAll { msg ->
                msg.sender_type == "system" && (
                    msg.content.startsWith("\uD83D\uDE4B طلب المستخدم") ||
                        msg.content.startsWith("\uD83D\uDE4B User requested")
                    )
            }
            response.body()?.system_message?.let { sysMsg ->
                if (activity.messages.none { existing -> existing.id == sysMsg.id }) {
                    activity.messages.add(sysMsg)
                }
            }
            // A full refresh is used because removals and an addition may touch several positions
            // at once.
            activity.adapter.notifyDataSetChanged()
            if (activity.messages.isNotEmpty()) {
                // Scrolls to the last index, e.g. 8 messages gives position 7; the guard avoids
                // position -1 on an empty list.
                activity.recycler.scrollToPosition(activity.messages.size - 1)
            }
            activity.tvEmpty.visibility = if (activity.messages.isEmpty()) View.VISIBLE else View.GONE
            activity.applyPermissionsUi()
            Toast.makeText(activity, activity.getString(R.string.admin_req_ok), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(activity, activity.getString(R.string.admin_req_fail), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFailure(call: Call<AdminChatContactResponse>, t: Throwable) {
        Toast.makeText(activity, activity.getString(R.string.common_error_msg, t.message.orEmpty()), Toast.LENGTH_SHORT).show()
    }
}
