/*
 * Shows a paged list of the users that a target user follows, with the target taken from the
 * launching intent and the viewer's id from shared preferences. The first page loads in onCreate,
 * and later pages load when the list is scrolled to its bottom. loadFollowing appends each page to
 * the users list shared with the adapter and advances the offset. Tapping a row opens that user's
 * profile.
 */
package com.alvitra.app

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

class FollowingActivity : SelaBaseActivity() {

    private lateinit var recycler: RecyclerView
    private lateinit var adapter: FollowUsersAdapter
    private lateinit var tvEmpty: TextView

    private val users = mutableListOf<FollowUser>()
    /**
     * Number of users received so far, sent as the next page's start; at 0 the response replaces
     * the list instead of extending it.
     */
    private var offset = 0
    private val PAGE_SIZE = 20
    /**
     * Together with hasMore, keeps at most one request in flight and stops requests after a short
     * page.
     */
    private var isLoading = false
    private var hasMore = true

    private var targetUserId  = -1
    private var currentUserId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow_list)

        targetUserId  = intent.getIntExtra("USER_ID", -1)
        currentUserId = getSharedPreferences("SelaPrefs", MODE_PRIVATE).getInt("USER_ID", -1)

        // A missing target id closes the screen, while a missing viewer id of -1 is still sent
        // with requests.
        if (targetUserId == -1) { finish(); return }

        findViewById<Toolbar>(R.id.toolbarFollowList).apply {
            title = getString(R.string.follow_following_title)
            setNavigationOnClickListener { finish() }
        }

        recycler = findViewById(R.id.recyclerFollowList)
        tvEmpty  = findViewById(R.id.tvEmptyFollowList)

        recycler.layoutManager = LinearLayoutManager(this)
        adapter = FollowUsersAdapter(
            users          = users,
            currentUserId  = currentUserId,
            onClick        = { user ->
                startActivity(
                    Intent(this, UserProfileActivity::class.java)
                        .putExtra("USER_ID", user.id)
                )
            }
        )
        recycler.adapter = adapter

        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) is false once the list cannot scroll further down, so
                // reaching the bottom asks for the next page.
                if (!rv.canScrollVertically(1) && hasMore && !isLoading) {
                    loadFollowing()
                }
            }
        })

        loadFollowing()
    }

    private fun loadFollowing() {
        if (isLoading || !hasMore) return
        isLoading = true

        RetrofitClient.getInstance()
            .getFollowing(targetUserId, currentUserId, PAGE_SIZE, offset)
            .enqueue(object : Callback<FollowListResponse> {
                override fun onResponse(
                    call: Call<FollowListResponse>,
                    response: Response<FollowListResponse>
                ) {
                    isLoading = false
                    if (response.isSuccessful && response.body() != null) {
                        val newUsers = response.body()!!.users
                        if (offset == 0) users.clear()
                        users.addAll(newUsers)
                        offset += newUsers.size
                        // Example: 20 users back gives offset 20 and more to fetch; 7 back ends
                        // paging. A total that is an exact multiple of 20 costs one extra request
                        // that returns nothing.
                        hasMore = newUsers.size == PAGE_SIZE
                        adapter.notifyDataSetChanged()
                        tvEmpty.visibility = if (users.isEmpty()) View.VISIBLE else View.GONE
                    }
                }

                // Offset and hasMore stay unchanged, so the next scroll to the bottom asks for the
                // same page again.
                override fun onFailure(call: Call<FollowListResponse>, t: Throwable) {
                    isLoading = false
                }
            })
    }
}
