/*
 * Shows the signed-in user's messages in a pull-to-refresh list and opens a detail screen for a
 * tapped message. On create it reads the stored user id and closes at once if none is stored.
 * Otherwise it wires the list to an adapter that shares the `messages` list, then loads. Each
 * load, whether first or from a swipe, fetches the messages, refills the shared list, redraws the
 * adapter and empty label, then asks the server to mark all messages read.
 */
package com.alvitra.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MessagesActivity : SelaBaseActivity() {

    private lateinit var recycler: RecyclerView
    private lateinit var adapter: MessagesAdapter
    private lateinit var tvEmpty: TextView
    private lateinit var swipeRefresh: androidx.swiperefreshlayout.widget.SwipeRefreshLayout
    private var currentUserId = -1
    /**
     * The same instance is given to the adapter, so each load clears and refills it in place
     * rather than replacing it.
     */
    private val messages = mutableListOf<Message>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)

        val sharedPref = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
        currentUserId = sharedPref.getInt("USER_ID", -1)

        // -1 is the default when no id is stored; finishing here returns before the lateinit views
        // are assigned, so no other method may run.
        if (currentUserId == -1) {
            finish()
            return
        }

        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbarMessages)
        toolbar.setNavigationOnClickListener { finish() }

        recycler = findViewById(R.id.recyclerMessages)
        swipeRefresh = findViewById(R.id.swipeRefreshMessages)
        tvEmpty = findViewById(R.id.tvEmptyMessages)

        recycler.layoutManager = LinearLayoutManager(this)
        adapter = MessagesAdapter(messages) { msg ->
            openDetails(msg)
        }
        recycler.adapter = adapter

        swipeRefresh.setOnRefreshListener { loadMessages() }

        loadMessages()
    }

    private fun loadMessages() {
        // The spinner is switched on before the request, and both callbacks switch it off again.
        swipeRefresh.isRefreshing = true
        RetrofitClient.instance.getMessages(currentUserId).enqueue(object : Callback<MessagesResponse> {
            override fun onResponse(call: Call<MessagesResponse>, response: Response<MessagesResponse>) {
                swipeRefresh.isRefreshing = false
                // A failed status or empty body leaves the old list and empty label as they were
                // and shows nothing to the user.
                if (response.isSuccessful && response.body() != null) {
                    messages.clear()
                    messages.addAll(response.body()!!.messages)
                    adapter.updateMessages(messages)
                    tvEmpty.visibility = if (messages.isEmpty()) View.VISIBLE else View.GONE
                    
                    // Mark all as read once loaded
                    markAllAsRead()
                }
            }

            override fun onFailure(call: Call<MessagesResponse>, t: Throwable) {
                swipeRefresh.isRefreshing = false
                // A throwable with no message is formatted with an empty string.
                Toast.makeText(this@MessagesActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun markAllAsRead() {
        // The result is ignored either way, so rows already shown keep their unread dots until the
        // next load rebinds them.
        RetrofitClient.instance.markAllMessagesRead(currentUserId).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
            }
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {}
        })
    }

    private fun openDetails(msg: Message) {
        val intent = Intent(this, MessageDetailsActivity::class.java)
        // These extra keys must match the ones the detail screen reads.
        intent.putExtra("MSG_ID", msg.id)
        intent.putExtra("MSG_SENDER", msg.sender_username)
        intent.putExtra("MSG_CONTENT", msg.content)
        intent.putExtra("MSG_TIME", msg.created_at)
        startActivity(intent)
    }
}
