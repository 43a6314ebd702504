/*
 * Shows the followers of the user whose id arrives in the USER_ID extra, fetched page by page.
 * onCreate reads that id and the signed-in id from SelaPrefs, wires the adapter and a scroll
 * listener, then loads the first page. loadFollowers shares offset, isLoading and hasMore with the
 * listener, so only one request runs at a time and paging stops after a short page.
 */
package com.alvitra.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FollowersActivity : SelaBaseActivity() {

    private lateinit var recycler: RecyclerView
    private lateinit var adapter: FollowUsersAdapter
    private lateinit var tvEmpty: TextView
    private val users = mutableListOf<FollowUser>()
    /**
     * -1 marks no id; a missing target closes the screen, while a missing current id is still
     * passed to the adapter and the request.
     */
    private var targetUserId: Int = -1
    private var currentUserId: Int = -1
    /**
     * Count of users received so far, sent as the offset for the next page.
     */
    private var offset = 0
    private val PAGE_SIZE = 20
    private var isLoading = false
    private var hasMore = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow_list)

        targetUserId = intent.getIntExtra("USER_ID", -1)
        currentUserId = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE).getInt("USER_ID", -1)
        if (targetUserId == -1) { finish(); return }

        val toolbar = findViewById<Toolbar>(R.id.toolbarFollowList)
        toolbar.title = getString(R.string.follow_followers_title)
        toolbar.setNavigationOnClickListener { finish() }

        recycler = findViewById(R.id.recyclerFollowList)
        tvEmpty = findViewById(R.id.tvEmptyFollowList)
        recycler.layoutManager = LinearLayoutManager(this)

        // No follow callback or showFollowButton is passed, so rows show no follow button; tapping
        // a row opens that user's profile.
        adapter = FollowUsersAdapter(users, currentUserId) { user ->
            startActivity(Intent(this, UserProfileActivity::class.java).apply {
                putExtra("USER_ID", user.id)
            })
        }
        recycler.adapter = adapter

        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) turns false once the list can't scroll further down,
                // meaning the bottom has been reached.
                if (!rv.canScrollVertically(1) && hasMore && !isLoading) {
                    loadFollowers()
                }
            }
        })

        loadFollowers()
    }

    private fun loadFollowers() {
        // Guards against overlapping requests from repeated scroll events and against fetching
        // past the last page.
        if (isLoading || !hasMore) return
        isLoading = true
        RetrofitClient.getInstance().getFollowers(targetUserId, currentUserId, PAGE_SIZE, offset)
            .enqueue(object : Callback<FollowListResponse> {
                override fun onResponse(call: Call<FollowListResponse>, response: Response<FollowListResponse>) {
                    // Cleared before the result is checked, so any response, even an error,
                    // unblocks the next load.
                    isLoading = false
                    if (response.isSuccessful && response.body() != null) {
                        val data = response.body()!!.users
                        // Only the first page replaces the list; later pages append.
                        if (offset == 0) users.clear()
                        users.addAll(data)
                        offset += data.size
                        // A full page means more may exist: 20 returned keeps paging, while 13
                        // returned stops it.
                        hasMore = data.size == PAGE_SIZE
                        adapter.notifyDataSetChanged()
                        // The empty message shows only after a successful response leaves zero
                        // users in total.
                        tvEmpty.visibility = if (users.isEmpty()) View.VISIBLE else View.GONE
                    }
                }
                override fun onFailure(call: Call<FollowListResponse>, t: Throwable) {
                    // Offset and hasMore stay unchanged, so the next scroll to the bottom retries
                    // the same page.
                    isLoading = false
                }
            })
    }
}
