/*
 * Shows one message and lets the user delete it. onCreate reads the message id, sender, content
 * and time from Intent extras, and the current user id from the SelaPrefs shared preferences. It
 * fills the views and wires the delete button. The two ids are kept in fields so that
 * deleteMessage can send them later. The delete request runs asynchronously: on success the screen
 * closes, and on a server error or network failure a toast is shown.
 */
package com.alvitra.app

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MessageDetailsActivity : SelaBaseActivity() {

    /**
     * Both ids stay at -1 when the preference or extra is absent; only messageId is checked before
     * deleting.
     */
    private var currentUserId: Int = -1
    private var messageId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_details)

        val sharedPreferences = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
        // If USER_ID was never stored this is -1, and that value is still sent with the delete
        // request.
        currentUserId = sharedPreferences.getInt("USER_ID", -1)

        // قراءة بيانات الرسالة من الـ Intent
        messageId = intent.getIntExtra("MSG_ID", -1)
        // Missing string extras become empty strings, so the views never receive null.
        val sender = intent.getStringExtra("MSG_SENDER") ?: ""
        val content = intent.getStringExtra("MSG_CONTENT") ?: ""
        val time = intent.getStringExtra("MSG_TIME") ?: ""

        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbarMsgDetails)
        toolbar.setNavigationOnClickListener { finish() }

        findViewById<TextView>(R.id.tvMsgDetailsSender).text =
            getString(R.string.common_from_fmt, sender)
        findViewById<TextView>(R.id.tvMsgDetailsTime).text =
            TimeFormatter.formatRelativeTime(time)
        findViewById<TextView>(R.id.tvMsgDetailsContent).text = content

        findViewById<com.google.android.material.button.MaterialButton>(R.id.btnDeleteMessage).setOnClickListener {
            deleteMessage()
        }
    }

    private fun deleteMessage() {
        // Without a MSG_ID extra, tapping delete does nothing: no request and no toast.
        if (messageId == -1) return
        RetrofitClient.instance.deleteMessage(messageId, currentUserId).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                if (response.isSuccessful) {
                    Toast.makeText(this@MessageDetailsActivity, getString(R.string.msg_deleted_ok), Toast.LENGTH_SHORT).show()
                    finish() // إغلاق وإعادة للخلف بعد المسح
                } else {
                    // A non-successful HTTP reply leaves the screen open so the user can retry.
                    Toast.makeText(this@MessageDetailsActivity, getString(R.string.msg_del_fail), Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                // A null throwable message is formatted as an empty string.
                Toast.makeText(this@MessageDetailsActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        })
    }
}
