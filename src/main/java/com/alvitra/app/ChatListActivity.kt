/*
 * Shows the signed-in user's conversations, using the user id stored under "SelaPrefs". Swipe,
 * resume and socket events all go through loadConversations. It fetches the list through
 * RetrofitClient, swaps it into the activity's shared list, redraws the inner adapter and then
 * refreshes the bottom navigation badges. onResume and onPause register and remove the socket
 * listener as a pair, so events reload the list only while the screen is in front. Tapping a row
 * opens ChatActivity with that conversation.
 */
package com.alvitra.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.bottomnavigation.BottomNavigationView
import de.hdodenhof.circleimageview.CircleImageView
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Chat inbox: the user's conversations with unread counts and request states. Pull to refresh;
 * refreshed on resume and whenever the socket reports a new message or a chat request.
 */
class ChatListActivity : SelaBaseActivity(), SelaWebSocketManager.EventListener {

    private lateinit var recycler: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView
    private lateinit var bottomNav: BottomNavigationView

    /**
     * Stays -1 when no id is stored. onCreate then finishes before the lateinit views are set, so
     * the later guards on this value keep code away from uninitialized views.
     */
    private var currentUserId = -1
    /**
     * Owned by the activity and read by the adapter by position, so every change must be followed
     * by a notify call. Retrofit delivers callbacks on the main thread on Android, so updating it
     * there is in step with the RecyclerView.
     */
    private val conversations = mutableListOf<ChatConversation>()
    private lateinit var adapter: ConversationsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before loadConversations, which goes through RetrofitClient.instance.
        RetrofitClient.init(applicationContext)
        setContentView(R.layout.activity_chat_list)

        currentUserId = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE).getInt("USER_ID", -1)
        // Returning before findViewById leaves every view uninitialized, so later code must not
        // reach loadConversations for this instance.
        if (currentUserId <= 0) { finish(); return }

        recycler = findViewById(R.id.recyclerChats)
        swipeRefresh = findViewById(R.id.swipeRefreshChats)
        tvEmpty = findViewById(R.id.tvEmptyChats)

        adapter = ConversationsAdapter()
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        swipeRefresh.setOnRefreshListener { loadConversations() }

        setupBottomNavigation()
    }

    override fun onResume() {
        super.onResume()
        if (currentUserId <= 0) return
        // Connects on every resume but only detaches the listener on pause; the connection itself
        // is left to the manager.
        SelaWebSocketManager.connect(currentUserId)
        // Registered after connect so a "ws_open" event from this connection can trigger a reload.
        SelaWebSocketManager.addListener(this)
        loadConversations()   // which refreshes the badges too
    }

    override fun onPause() {
        super.onPause()
        SelaWebSocketManager.removeListener(this)
    }

    private fun setupBottomNavigation() {
        bottomNav = findViewById(R.id.bottomNav)
        // Marks this tab as current, because the screen can be reached without tapping it.
        bottomNav.menu.findItem(R.id.nav_messages)?.isChecked = true
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                // Each other tab starts its screen and finishes this one, so tab switches do not
                // pile up on the back stack.
                R.id.nav_home -> { startActivity(Intent(this, HomeActivity::class.java)); finish(); true }
                R.id.nav_search -> { startActivity(Intent(this, SearchActivity::class.java)); finish(); true }
                R.id.nav_notifications -> { startActivity(Intent(this, NotificationsActivity::class.java)); finish(); true }
                // Reselecting the current tab is consumed with no navigation.
                R.id.nav_messages -> true
                R.id.nav_profile -> {
                    startActivity(Intent(this, UserProfileActivity::class.java).apply {
                        putExtra("USER_ID", currentUserId)
                        // Opens the user's own profile, flagged as coming from the tab bar.
                        putExtra("FROM_BOTTOM_NAV", true)
                    })
                    finish(); true
                }
                else -> false
            }
        }
    }

    private fun loadConversations() {
        // The spinner also shows for loads started by resume or socket events, not only for a
        // swipe.
        swipeRefresh.isRefreshing = true
        RetrofitClient.instance.listConversations(currentUserId).enqueue(object : Callback<ChatListResponse> {
            override fun onResponse(call: Call<ChatListResponse>, response: Response<ChatListResponse>) {
                swipeRefresh.isRefreshing = false
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // The list is replaced whole, so when loads overlap, the last response to
                    // arrive decides what is shown.
                    conversations.clear(); conversations.addAll(body.conversations)
                    adapter.notifyDataSetChanged()
                    tvEmpty.visibility = if (conversations.isEmpty()) View.VISIBLE else View.GONE
                    // Badges are refreshed only after a successful load, so a failed request
                    // leaves the old counts.
                    BottomNavBadgeHelper.refreshBadges(bottomNav, currentUserId, fetch = true)
                } else {
                    // A non-2xx status or an empty body keeps the previous list and empty-state
                    // view, and shows only the HTTP code.
                    Toast.makeText(this@ChatListActivity, getString(R.string.common_err_code, response.code()), Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<ChatListResponse>, t: Throwable) {
                swipeRefresh.isRefreshing = false
                // On a network failure the old rows stay; the empty label appears only if nothing
                // has loaded yet.
                tvEmpty.visibility = if (conversations.isEmpty()) View.VISIBLE else View.GONE
                Toast.makeText(this@ChatListActivity, getString(R.string.common_conn_err_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * "new_message" and "ws_open" always reload; a notification reloads only for chat request or
     * response types. Other events are ignored.
     */
    override fun onWebSocketEvent(event: String, data: JSONObject) {
        when (event) {
            "new_message", "ws_open" -> loadConversations()
            "new_notification" -> {
                // "notif_type" wins; "type" is read only when "notif_type" is absent. If both are
                // missing, neither type matches and nothing reloads.
                val type = data.optString("notif_type", data.optString("type"))
                if (type == "chat_request" || type == "chat_respond") loadConversations()
            }
        }
    }

    private fun openConversation(c: ChatConversation) {
        startActivity(Intent(this, ChatActivity::class.java).apply {
            putExtra("CONV_ID", c.id)
            // OTHER_ID is added only for a positive id, so ChatActivity gets no extra when the
            // summary lacks the other user.
            if (c.other_id > 0) putExtra("OTHER_ID", c.other_id)
        })
    }

    private inner class ConversationsAdapter : RecyclerView.Adapter<ConversationsAdapter.Holder>() {

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val imgAvatar: CircleImageView = view.findViewById(R.id.imgConvAvatar)
            val tvName: TextView = view.findViewById(R.id.tvConvName)
            val tvLastMessage: TextView = view.findViewById(R.id.tvConvLastMessage)
            val tvStatus: TextView = view.findViewById(R.id.tvConvStatus)
            val tvUnread: TextView = view.findViewById(R.id.tvConvUnread)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_conversation, parent, false))

        override fun getItemCount(): Int = conversations.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val c = conversations[position]
            // Separates a request this user sent from one they received, which changes the preview
            // text below.
            val byMe = c.requested_by == currentUserId
            // A blank name falls back to the generic user label.
            holder.tvName.text = c.other_name.ifBlank { getString(R.string.common_default_user) }

            // Null for a missing or blank image path; otherwise the path is resolved through
            // OfflineStore before loading.
            val url = c.other_profile_image?.takeIf { it.isNotBlank() }?.let { OfflineStore.resolveUrl(it) }
            if (url != null) {
                Glide.with(holder.imgAvatar).load(url).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(android.R.drawable.ic_menu_myplaces).error(android.R.drawable.ic_menu_myplaces)
                    .into(holder.imgAvatar)
            } else {
                // Clearing cancels any Glide load still pending for this recycled row, so an older
                // avatar cannot land on the placeholder.
                Glide.with(holder.imgAvatar).clear(holder.imgAvatar)
                holder.imgAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)
            }

            // A pending request shows who asked instead of the last message.
            holder.tvLastMessage.text = when {
                // The order of these branches matters: a pending request someone else sent shows
                // the new-request text, and any other pending one shows the sent text.
                c.status == "pending" && !byMe -> getString(R.string.chatlist_req_new)
                c.status == "pending" -> getString(R.string.chatlist_req_sent)
                c.last_message.isNullOrBlank() -> getString(R.string.chatlist_no_msgs)
                else -> c.last_message
            }

            // An accepted chat shows the relative time of its last message, or nothing without
            // one. Any status other than the three named ones shows the paused label.
            val statusText = when (c.status) {
                "pending" -> getString(R.string.chatlist_pending)
                "rejected" -> getString(R.string.chatlist_rejected)
                "accepted" -> if (c.last_message_at.isNullOrBlank()) "" else TimeFormatter.formatRelativeTime(c.last_message_at)
                else -> getString(R.string.chatlist_paused)
            }
            holder.tvStatus.text = statusText
            // Hidden only in the empty case, which is an accepted chat with no last-message time.
            holder.tvStatus.visibility = if (statusText.isEmpty()) View.GONE else View.VISIBLE

            if (c.unread_count > 0) {
                holder.tvUnread.visibility = View.VISIBLE
                // The badge is capped: 42 shows "42", 150 shows "99+".
                holder.tvUnread.text = if (c.unread_count > 99) "99+" else c.unread_count.toString()
            } else holder.tvUnread.visibility = View.GONE

            // Rebound on every bind so a recycled row opens the conversation now at its position.
            holder.itemView.setOnClickListener { openConversation(c) }
        }
    }
}
