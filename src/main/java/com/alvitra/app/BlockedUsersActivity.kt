/*
 * Shows the signed-in user's globally blocked accounts and lets them unblock one after a
 * confirmation dialog. onCreate reads the user id from the "SelaPrefs" preferences, wires the
 * views and adapter, then calls loadBlockedUsers, which refills the shared blockedUsers list from
 * the server. The adapter is built on that same list, so every change to it is followed by a
 * notify call. confirmUnblock removes an entry locally only after the server answers with a
 * successful HTTP status.
 */
package com.alvitra.app

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BlockedUsersActivity : SelaBaseActivity() {

    private lateinit var recycler: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: BlockedUsersAdapter
    /**
     * Stays -1 when no user id is stored, and onCreate then finishes before wiring any views.
     */
    private var currentUserId = -1
    /**
     * Handed to the adapter by reference and mutated in place, never reassigned, so the adapter
     * sees each change once notified.
     */
    private val blockedUsers = arrayListOf<BlockedUser>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocked_users)

        val prefs = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
        currentUserId = prefs.getInt("USER_ID", -1)
        if (currentUserId == -1) { finish(); return }

        val root      = findViewById<View>(R.id.rootBlockedUsers)
        val toolbar   = findViewById<MaterialToolbar>(R.id.toolbarBlockedUsers)
        recycler      = findViewById(R.id.recyclerBlockedUsers)
        tvEmpty       = findViewById(R.id.tvEmptyBlocked)

        // Pads the toolbar below the status bar and the list above the navigation bar, with 16
        // extra pixels at the bottom.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            toolbar.updatePadding(top = bars.top)
            recycler.updatePadding(bottom = bars.bottom + 16)
            insets
        }

        toolbar.setNavigationOnClickListener { finish() }

        recycler.layoutManager = LinearLayoutManager(this)
        // The row callback passes the tapped user and its adapter position on to confirmUnblock.
        adapter = BlockedUsersAdapter(blockedUsers) { user, pos ->
            confirmUnblock(user, pos)
        }
        recycler.adapter = adapter

        loadBlockedUsers()
    }

    private fun loadBlockedUsers() {
        RetrofitClient.getInstance().getGlobalBlockedUsers(currentUserId)
            .enqueue(object : Callback<BlockedListResponse> {
                // Retrofit delivers these callbacks on the Android main thread, so the list and
                // views are updated directly.
                override fun onResponse(call: Call<BlockedListResponse>, response: Response<BlockedListResponse>) {
                    // A successful status with a null body shows the failure toast and leaves the
                    // current list untouched.
                    if (response.isSuccessful && response.body() != null) {
                        // Clearing and refilling keeps the instance the adapter holds, and a full
                        // refresh is used because the whole content may change.
                        blockedUsers.clear()
                        blockedUsers.addAll(response.body()!!.blocked)
                        adapter.notifyDataSetChanged()
                        tvEmpty.visibility = if (blockedUsers.isEmpty()) View.VISIBLE else View.GONE
                    } else {
                        Toast.makeText(this@BlockedUsersActivity, getString(R.string.blocked_load_fail), Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(call: Call<BlockedListResponse>, t: Throwable) {
                    // A null exception message is formatted in as an empty string.
                    Toast.makeText(this@BlockedUsersActivity, getString(R.string.common_conn_err, t.message ?: ""), Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun confirmUnblock(user: BlockedUser, position: Int) {
        // An empty display_name falls back to username, so display_name "" with username "kai"
        // shows "kai".
        val name = user.display_name.ifEmpty { user.username }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.blocked_unblock_title))
            .setMessage(getString(R.string.blocked_unblock_msg_fmt, name))
            .setPositiveButton(getString(R.string.blocked_unblock_title)) { _, _ ->
                RetrofitClient.getInstance().unblockUserGlobal(user.id, currentUserId)
                    .enqueue(object : Callback<BaseResponse> {
                        override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                            // Only the HTTP status is checked; the body's status field is not
                            // read.
                            if (response.isSuccessful) {
                                Toast.makeText(this@BlockedUsersActivity, getString(R.string.blocked_unblock_ok_fmt, name), Toast.LENGTH_SHORT).show()
                                // Prefer locating the user by id; fall back to the clicked position
                                val idx = blockedUsers.indexOfFirst { it.id == user.id }
                                // Looking up by id copes with a list that shifted since the tap:
                                // if the user moved from position 3 to 2, index 2 is removed.
                                if (idx >= 0) { blockedUsers.removeAt(idx); adapter.notifyItemRemoved(idx) }
                                else if (position in blockedUsers.indices && blockedUsers[position].id == user.id) {
                                    blockedUsers.removeAt(position); adapter.notifyItemRemoved(position)
                                }
                                // Rechecked after removal so the empty label appears once the last
                                // user is unblocked.
                                tvEmpty.visibility = if (blockedUsers.isEmpty()) View.VISIBLE else View.GONE
                            } else {
                                // On any failure the list is left as is, so the row stays and the
                                // unblock can be tried again.
                                Toast.makeText(this@BlockedUsersActivity, getString(R.string.blocked_unblock_fail), Toast.LENGTH_SHORT).show()
                            }
                        }
                        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                            Toast.makeText(this@BlockedUsersActivity, getString(R.string.common_err_generic, t.message ?: ""), Toast.LENGTH_SHORT).show()
                        }
                    })
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }
}
