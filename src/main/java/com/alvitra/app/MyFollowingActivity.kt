/*
 * Shows the signed-in user's following list, followers list and follow suggestions in one list,
 * one tab each, with paging as the user scrolls. A tab change or the refresh button goes through
 * resetAndLoad, which clears the users list, bumps loadGeneration, then calls loadData. Reaching
 * the bottom of the list calls loadData directly to add the next page. Each request remembers the
 * generation it started in, and its callback drops the result once a reset has happened. The users
 * list is handed to the adapter, and each change to it is followed by a notify call.
 */
package com.alvitra.app

import android.os.Bundle
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyFollowingActivity : SelaBaseActivity() {

    /**
     * A value of -1 means no stored id, and onCreate then closes the screen.
     */
    private var currentUserId = -1
    private lateinit var recycler: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: FollowUsersAdapter
    private lateinit var layoutSuggestHeader: LinearLayout
    private lateinit var tvSuggestCount: TextView
    private lateinit var btnRefreshSuggestions: MaterialButton

    private val users = mutableListOf<FollowUser>()
    private var currentTab = 0
    /**
     * Counts the rows received so far on tabs 0 and 1; suggestions send an exclude list instead.
     */
    private var offset = 0
    private var isLoading = false
    private var hasMore = true
    private val PAGE_SIZE = 20
    /**
     * Request callbacks compare their captured value with this one, so a reply to a superseded tab
     * or refresh is discarded.
     */
    private var loadGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_following)

        val sharedPref = getSharedPreferences("SelaPrefs", MODE_PRIVATE)
        currentUserId = sharedPref.getInt("USER_ID", -1)
        // Returning after finish() keeps the view setup and the first request from running without
        // a user id.
        if (currentUserId == -1) {
            finish()
            return
        }

        findViewById<Toolbar>(R.id.toolbarMyFollowing).setNavigationOnClickListener { finish() }

        recycler = findViewById(R.id.recyclerMyFollow)
        tvEmpty = findViewById(R.id.tvEmptyMyFollow)
        layoutSuggestHeader = findViewById(R.id.layoutSuggestHeader)
        tvSuggestCount = findViewById(R.id.tvSuggestCount)
        btnRefreshSuggestions = findViewById(R.id.btnRefreshSuggestions)
        recycler.layoutManager = LinearLayoutManager(this)
        adapter = FollowUsersAdapter(
            users = users,
            currentUserId = currentUserId,
            showFollowButton = false,
            onFollowClick = { user, position -> toggleSuggestionFollow(user, position) },
            onClick = { user ->
                val intent = Intent(this, UserProfileActivity::class.java)
                intent.putExtra("USER_ID", user.id)
                startActivity(intent)
            }
        )
        recycler.adapter = adapter

        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // A downward scroll that can no longer scroll down means the last row is visible.
                if (dy > 0 && !rv.canScrollVertically(1) && hasMore && !isLoading) {
                    if (currentTab == 2 && users.size >= SUGGEST_MAX) return
                    loadData()
                }
            }
        })

        btnRefreshSuggestions.setOnClickListener {
            // The other tabs ignore the button, whose header is hidden outside tab 2.
            if (currentTab == 2) resetAndLoad()
        }

        val tabs = findViewById<TabLayout>(R.id.tabsFollow)
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab falls back to position 0.
                currentTab = tab?.position ?: 0
                adapter.isSuggestionsMode = currentTab == 2
                layoutSuggestHeader.visibility = if (currentTab == 2) View.VISIBLE else View.GONE
                resetAndLoad()
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        resetAndLoad()
    }

    private fun resetAndLoad() {
        // The bump comes before the list is cleared, so any reply still in flight for the old list
        // is ignored.
        loadGeneration++
        offset = 0
        hasMore = true
        // Clearing this lets the loadData call below start even if an abandoned request never
        // finished.
        isLoading = false
        users.clear()
        adapter.notifyDataSetChanged()
        tvEmpty.visibility = View.GONE
        updateSuggestHeaderCount()
        loadData()
    }

    /**
     * Fills the header only on the suggestions tab, with the current count and SUGGEST_MAX as
     * format arguments.
     */
    private fun updateSuggestHeaderCount() {
        if (currentTab == 2) {
            tvSuggestCount.text = getString(
                R.string.mf_suggest_count_fmt,
                users.size,
                SUGGEST_MAX
            )
        }
    }

    /**
     * The wasFollowing value read before the call picks both the endpoint and the toast text. The
     * local state flips only when the server reports success, and a failure leaves it unchanged.
     */
    private fun toggleSuggestionFollow(user: FollowUser, position: Int) {
        val wasFollowing = user.is_following
        val followCall = if (wasFollowing) {
            RetrofitClient.getInstance().unfollowUser(user.id, currentUserId)
        } else {
            RetrofitClient.getInstance().followUser(user.id, currentUserId)
        }
        followCall.enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                if (response.isSuccessful) {
                    user.is_following = !wasFollowing
                    adapter.notifyItemChanged(position)
                    Toast.makeText(
                        this@MyFollowingActivity,
                        if (wasFollowing) getString(R.string.post_unfollowed)
                        else getString(R.string.post_followed_ok),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                Toast.makeText(this@MyFollowingActivity, getString(R.string.mf_follow_update_fail), Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun loadData() {
        if (isLoading || !hasMore) return
        // Reaching the cap ends paging for the suggestions tab without a request.
        if (currentTab == 2 && users.size >= SUGGEST_MAX) {
            hasMore = false
            return
        }
        isLoading = true
        val generation = loadGeneration
        val call = when (currentTab) {
            0 -> RetrofitClient.getInstance().getFollowing(currentUserId, currentUserId, PAGE_SIZE, offset)
            1 -> RetrofitClient.getInstance().getFollowers(currentUserId, currentUserId, PAGE_SIZE, offset)
            else -> {
                // Suggestions page by sending the ids already shown, for example "4,9,15", so the
                // server can leave them out.
                val excludeIds = users.joinToString(",") { it.id.toString() }
                RetrofitClient.getInstance().getFollowSuggestions(
                    currentUserId,
                    currentUserId,
                    SUGGEST_BATCH,
                    excludeIds
                )
            }
        }
        call.enqueue(object : Callback<FollowListResponse> {
            override fun onResponse(call: Call<FollowListResponse>, response: Response<FollowListResponse>) {
                // A stale reply also leaves isLoading alone, because resetAndLoad has already
                // cleared it.
                if (generation != loadGeneration) return
                isLoading = false
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    val newUsers = body.users
                    if (currentTab == 2) {
                        // The id set drops users that are already listed and repeats within a
                        // batch. With 55 users and a batch of 12, at most 5 are added before the
                        // cap stops the loop.
                        val existing = users.map { it.id }.toHashSet()
                        for (item in newUsers) {
                            if (users.size >= SUGGEST_MAX) break
                            if (!existing.contains(item.id)) {
                                users.add(item)
                                existing.add(item.id)
                            }
                        }
                        // Paging continues only while the server reports more and the cap is not
                        // reached.
                        hasMore = body.has_more && users.size < SUGGEST_MAX
                        updateSuggestHeaderCount()
                    } else {
                        // A first page replaces whatever the list holds.
                        if (offset == 0) users.clear()
                        users.addAll(newUsers)
                        offset += newUsers.size
                        // A full page of 20 keeps paging on, and 13 stops it. A total that is an
                        // exact multiple of 20 costs one extra request that returns nothing.
                        hasMore = newUsers.size == PAGE_SIZE
                    }
                    adapter.notifyDataSetChanged()
                    // The empty label changes only after a successful reply, so a failed first
                    // load leaves it hidden.
                    tvEmpty.visibility = if (users.isEmpty()) View.VISIBLE else View.GONE
                }
            }

            override fun onFailure(call: Call<FollowListResponse>, t: Throwable) {
                if (generation != loadGeneration) return
                // hasMore stays unchanged after a failure, so the next scroll to the bottom tries
                // again.
                isLoading = false
            }
        })
    }

    companion object {
        /**
         * This is the count requested per suggestion call. SUGGEST_MAX caps the total shown.
         */
        private const val SUGGEST_BATCH = 12
        private const val SUGGEST_MAX = 60
    }
}
