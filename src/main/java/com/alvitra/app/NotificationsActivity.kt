/*
 * Shows the signed-in user's notifications, loaded from the server through Retrofit callbacks into
 * one mutable list that the adapter renders. onCreate has to run first: it reads the stored user
 * id and finishes if there is none, then wires the list, pull-to-refresh and the control bar, and
 * starts the first load. Each successful load replaces the list contents, toggles the empty label
 * and tells the server to mark everything read, which then refetches the badge counts. Deleting
 * one item or using mark-all reloads the list on success. onResume and onPause keep a shared flag
 * on NotificationHelper set only while the screen is in the foreground.
 */
package com.alvitra.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationsActivity : SelaBaseActivity() {

    private lateinit var recycler: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: NotificationsAdapter
    /**
     * The adapter is built with this same list instance, and updateNotifications gets it back, so
     * the activity and the adapter always read one list.
     */
    private val notifications = mutableListOf<Notification>()
    /**
     * -1 means no stored user, and onCreate finishes in that case.
     */
    private var currentUserId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any getInstance call this screen makes.
        RetrofitClient.init(applicationContext)

        setContentView(R.layout.activity_notifications)
        // Runs before the user-id check, so the bottom navigation is set up even when the screen
        // then finishes.
        setupBottomNavigation()

        val prefs = getSharedPreferences("SelaPrefs", MODE_PRIVATE)
        currentUserId = prefs.getInt("USER_ID", -1)
        // The return stops onCreate before the lateinit views and the adapter are assigned, so
        // nothing below runs without a user.
        if (currentUserId == -1) { finish(); return }

        val toolbar = findViewById<Toolbar>(R.id.toolbarNotifications)
        // Removes the toolbar's up arrow.
        toolbar.navigationIcon = null

        recycler = findViewById(R.id.recyclerNotifications)
        swipeRefresh = findViewById(R.id.swipeRefreshNotifications)
        tvEmpty = findViewById(R.id.tvEmptyNotifications)

        recycler.layoutManager = LinearLayoutManager(this)
        adapter = NotificationsAdapter(
            notifications,
            onClick = { openDetails(it) },
            onDelete = { deleteNotification(it) }
        )
        recycler.adapter = adapter

        // Pull-to-refresh reruns the same load that onCreate starts.
        swipeRefresh.setOnRefreshListener { loadNotifications() }
        setupNotificationControlsBar()

        loadNotifications()
    }

    private fun setupNotificationControlsBar() {
        val btnSound = findViewById<MaterialButton>(R.id.btnToggleNotifSound)
        val btnTest = findViewById<MaterialButton>(R.id.btnTestNotifSound)
        val btnConfig = findViewById<MaterialButton>(R.id.btnOpenNotifSettings)
        val btnMarkAll = findViewById<MaterialButton>(R.id.btnMarkAllNotifRead)

        // Reads the stored sound setting each time it is called, so the label matches after a
        // toggle and after the settings dialog's callback.
        fun syncSoundBtn() {
            val on = NotificationPrefsHelper.isSoundEnabled(this)
            btnSound.text = getString(if (on) R.string.notif_sound_on else R.string.notif_sound_off)
        }
        syncSoundBtn()

        btnSound.setOnClickListener {
            // Flips the stored value; a sample sound plays only when sound has just been turned
            // on.
            val next = !NotificationPrefsHelper.isSoundEnabled(this)
            NotificationPrefsHelper.setSoundEnabled(this, next)
            syncSoundBtn()
            Toast.makeText(
                this,
                getString(if (next) R.string.notif_sound_on_toast else R.string.notif_sound_off_toast),
                Toast.LENGTH_SHORT
            ).show()
            if (next) NotificationPrefsHelper.playNotificationSound(this, respectSettings = true)
        }

        btnTest.setOnClickListener {
            NotificationPrefsHelper.playNotificationSound(this, respectSettings = true)
        }

        btnConfig.setOnClickListener {
            // Once the dialog calls back, the label is resynced from storage and the badge counts
            // are fetched again.
            NotificationPrefsHelper.showNotificationSettingsDialog(this) {
                syncSoundBtn()
                val bn = findViewById<BottomNavigationView>(R.id.bottomNav)
                BottomNavBadgeHelper.refreshBadges(bn, currentUserId, fetch = true)
            }
        }

        btnMarkAll.setOnClickListener {
            // On success this reloads, and each successful load calls markAllAsRead, so the server
            // receives a second mark-all request.
            RetrofitClient.getInstance().markAllNotificationsRead(currentUserId)
                .enqueue(object : Callback<BaseResponse> {
                    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                        if (response.isSuccessful) {
                            Toast.makeText(this@NotificationsActivity, getString(R.string.notif_mark_all_ok), Toast.LENGTH_SHORT).show()
                            loadNotifications()
                        } else {
                            // A non-2xx reply shows the HTTP status message in the error text.
                            Toast.makeText(this@NotificationsActivity, getString(R.string.common_error_msg, response.message()), Toast.LENGTH_SHORT).show()
                        }
                    }
                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        Toast.makeText(this@NotificationsActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                    }
                })
        }
    }

    private fun loadNotifications() {
        // The spinner is turned off in both callbacks.
        swipeRefresh.isRefreshing = true
        RetrofitClient.getInstance().getNotifications(currentUserId)
            .enqueue(object : Callback<NotificationsResponse> {
                override fun onResponse(call: Call<NotificationsResponse>, response: Response<NotificationsResponse>) {
                    swipeRefresh.isRefreshing = false
                    // An unsuccessful reply or an empty body leaves the list and the empty label
                    // unchanged, and no message is shown.
                    if (response.isSuccessful && response.body() != null) {
                        // Clearing and refilling keeps the list instance that the adapter holds.
                        notifications.clear()
                        notifications.addAll(response.body()!!.notifications)
                        adapter.updateNotifications(notifications)
                        tvEmpty.visibility = if (notifications.isEmpty()) View.VISIBLE else View.GONE
                        // Every successful load marks all notifications read on the server, but
                        // the rows just bound still show the is_read values fetched before that.
                        markAllAsRead()
                    }
                }
                override fun onFailure(call: Call<NotificationsResponse>, t: Throwable) {
                    swipeRefresh.isRefreshing = false
                    Toast.makeText(this@NotificationsActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * The badge refetch runs on any HTTP reply, success or not, and a network failure is ignored,
     * which leaves the badges as they were.
     */
    private fun markAllAsRead() {
        RetrofitClient.getInstance().markAllNotificationsRead(currentUserId)
            .enqueue(object : Callback<BaseResponse> {
                // The counts onResume fetched predate this marking: fetch them again.
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    BottomNavBadgeHelper.refreshBadges(findViewById(R.id.bottomNav), currentUserId, fetch = true)
                }
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {}
            })
    }

    override fun onResume() {
        super.onResume()
        // Reset in onPause, so it is true only while this screen is in the foreground.
        NotificationHelper.isNotificationsScreenOpen = true
        // Sets the sound button's label from the stored setting, the same way syncSoundBtn does.
        findViewById<MaterialButton>(R.id.btnToggleNotifSound)?.text = getString(
            if (NotificationPrefsHelper.isSoundEnabled(this)) R.string.notif_sound_on else R.string.notif_sound_off
        )
        NotificationHelper.clearAllTrayNotifications(this)
        val bn = findViewById<BottomNavigationView>(R.id.bottomNav)
        BottomNavBadgeHelper.clearNotificationsBadge(bn)
        // Clears the notifications badge first, then fetches fresh counts for every badge.
        BottomNavBadgeHelper.refreshBadges(bn, currentUserId, fetch = true)
    }

    override fun onPause() {
        super.onPause()
        NotificationHelper.isNotificationsScreenOpen = false
    }

    /**
     * The server deletes by notification id together with the current user id; the list is
     * reloaded only on a successful reply.
     */
    private fun deleteNotification(notif: Notification) {
        RetrofitClient.getInstance().deleteNotification(notif.id, currentUserId)
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    if (response.isSuccessful) {
                        Toast.makeText(this@NotificationsActivity, getString(R.string.notif_deleted_ok), Toast.LENGTH_SHORT).show()
                        loadNotifications()
                        // loadNotifications only enqueues its request, so this reads the list as
                        // it was before the reload. With ids 4 and 9 it saves 9; with an empty
                        // list the result is 0 and nothing is saved.
                        val newLast = notifications.maxOfOrNull { it.id } ?: 0
                        if (newLast > 0) NotificationHelper.saveLastShownNotifId(this@NotificationsActivity, newLast)
                    }
                }
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    Toast.makeText(this@NotificationsActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun openDetails(notif: Notification) {
        // Admin messages open their own screen and get no detail extras.
        if (notif.type == "admin_message") {
            startActivity(Intent(this, AdminMessagesActivity::class.java))
            return
        }
        val intent = Intent(this, NotificationDetailsActivity::class.java)
        // Missing optional ids are sent as -1 and a missing actor name as an empty string.
        intent.putExtra("NOTIF_ID", notif.id)
        intent.putExtra("NOTIF_MESSAGE", notif.message)
        intent.putExtra("NOTIF_TYPE", notif.type)
        intent.putExtra("NOTIF_TIME", notif.created_at)
        intent.putExtra("NOTIF_ACTOR", notif.actor_username ?: "")
        intent.putExtra("NOTIF_ACTOR_ID", notif.actor_id ?: -1)
        intent.putExtra("NOTIF_POST_ID", notif.post_id ?: -1)
        intent.putExtra("NOTIF_COMMENT_ID", notif.comment_id ?: -1)
        intent.putExtra("NOTIF_CONVERSATION_ID", notif.conversation_id ?: -1)
        intent.putExtra("NOTIF_ADMIN_MSG_ID", notif.admin_message_id ?: -1)
        intent.putExtra("NOTIF_STORY_ID", notif.story_id ?: -1)
        startActivity(intent)
    }

    private fun setupBottomNavigation() {
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNav)
        // The safe call tolerates a menu that lacks this item.
        bottomNav.menu.findItem(R.id.nav_notifications)?.isChecked = true
        BottomNavBadgeHelper.clearNotificationsBadge(bottomNav)

        // Every tab except the current one starts its screen and finishes this one; true marks the
        // selection as handled.
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> { startActivity(Intent(this, HomeActivity::class.java)); finish(); true }
                // Because this is a NotificationsActivity, the search and messages checks always
                // pass, while the notifications check below never does, so reselecting that tab
                // does nothing.
                R.id.nav_search -> { if (this !is SearchActivity) { startActivity(Intent(this, SearchActivity::class.java)); finish() }; true }
                R.id.nav_notifications -> { if (this !is NotificationsActivity) { startActivity(Intent(this, NotificationsActivity::class.java)); finish() }; true }
                R.id.nav_messages -> { if (this !is ChatListActivity) { startActivity(Intent(this, ChatListActivity::class.java)); finish() }; true }
                R.id.nav_profile -> {
                    startActivity(Intent(this, UserProfileActivity::class.java).apply {
                        // The profile screen gets the user id read again from preferences, with -1
                        // when none is stored.
                        putExtra("USER_ID", getSharedPreferences("SelaPrefs", MODE_PRIVATE).getInt("USER_ID", -1))
                        putExtra("FROM_BOTTOM_NAV", true)
                    })
                    finish(); true
                }
                else -> false
            }
        }
    }
}
