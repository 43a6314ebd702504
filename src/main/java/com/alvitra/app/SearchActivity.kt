/*
 * Runs one search screen that finds either users or posts, with a single RecyclerView whose
 * adapter switchMode swaps between the two result lists. User search pages by offset:
 * performNewSearch resets the shared paging fields (currentQuery, offset, isLoading, usersList),
 * and loadMoreUsers fetches PAGE_SIZE rows per call, called again from the adapter's load-more
 * callback. Post search is a single request carrying optional text, category and location filters,
 * and likes, comments and shares edit postsList in place before a copy goes to postsAdapter.
 * Categories load lazily into a toggle grid that sets selectedCategoryId. In guest mode user
 * search and three bottom-nav tabs are gated by GuestAuthHelper.requireAuth.
 */
package com.alvitra.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Both result lists live for the whole activity, so switching modes keeps earlier results on
 * screen. usersList is reset only when a new user search starts, and postsList is replaced when a
 * post search succeeds.
 */
class SearchActivity : SelaBaseActivity() {

    /**
     * Stays -1 until onCreate resolves it. A signed-in user who resolves to an id of 0 or less
     * closes the screen at once.
     */
    private var currentUserId = -1

    private lateinit var etQuery: EditText
    private lateinit var recycler: RecyclerView
    private lateinit var tvStatus: TextView
    private lateinit var btnModeUsers: MaterialButton
    private lateinit var btnModePosts: MaterialButton

    // Filters & Category UI References
    private lateinit var layoutPostFilters: LinearLayout
    private lateinit var layoutCatContainer: LinearLayout
    private lateinit var layoutLocContainer: LinearLayout
    private lateinit var etCountry: EditText
    private lateinit var etCity: EditText
    private lateinit var etDistrict: EditText

    /**
     * Chooses the branch performNewSearch takes and is changed only by switchMode, which refuses
     * "users" for guests.
     */
    private var searchMode = "users" // "users" or "posts"
    /**
     * Text of the active user search. loadMoreUsers does nothing while it is empty, so a load-more
     * request before the first search is ignored.
     */
    private var currentQuery = ""
    
    // Offset Pagination properties
    private var offset = 0
    /**
     * offset grows by the number of users actually returned. For example, pages of 20, 20 and 7
     * leave offset at 47.
     */
    private val PAGE_SIZE = 20
    /**
     * Blocks overlapping page requests. It is cleared by the user-search callbacks, or forcibly by
     * performNewSearch when it starts over.
     */
    private var isLoading = false
    /**
     * Holds the most recent user-search call. Callbacks compare themselves to it by identity so
     * that replies from a cancelled or older call are dropped.
     */
    private var usersCall: Call<SearchUsersResponse>? = null
    
    private val usersList = ArrayList<UserInfoFull>()
    /**
     * Edited in place and passed to the adapter as a toList snapshot after each change.
     */
    internal val postsList = ArrayList<Post>()
    
    internal lateinit var postsAdapter: PostsAdapter
    private lateinit var usersAdapter: SearchUsersAdapter

    // Category tree selection
    private var selectedCategoryId: Int? = null
    /**
     * Cached after the first successful fetch. While it is null, opening the category panel or
     * entering post mode triggers another fetch.
     */
    private var categoriesResponse: CategoriesResponse? = null

    private var isGuestMode: Boolean = false

    /**
     * onResume checks this with isInitialized because the early finish in onCreate returns before
     * setupBottomNavigation assigns it.
     */
    private lateinit var bottomNav: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before any RetrofitClient.instance use in this activity.
        RetrofitClient.init(applicationContext)
        setContentView(R.layout.activity_search)

        isGuestMode = GuestAuthHelper.isGuest(this)
        currentUserId = GuestAuthHelper.resolveUserId(this)
        // A signed-in user without a usable id ends here, and no view field below gets assigned.
        if (!isGuestMode && currentUserId <= 0) {
            finish()
            return
        }

        setupBottomNavigation()

        val toolbar = findViewById<Toolbar>(R.id.toolbarSearch)
        toolbar.navigationIcon = null

        etQuery = findViewById(R.id.etSearchQuery)
        recycler = findViewById(R.id.recyclerSearchResults)
        tvStatus = findViewById(R.id.tvSearchStatus)
        btnModeUsers = findViewById(R.id.btnSearchModeUsers)
        btnModePosts = findViewById(R.id.btnSearchModePosts)

        // Filters & Category Views
        layoutPostFilters = findViewById(R.id.layoutPostFiltersSection)
        layoutCatContainer = findViewById(R.id.layoutSearchCatContainer)
        layoutLocContainer = findViewById(R.id.layoutSearchLocContainer)
        etCountry = findViewById(R.id.etSearchCountry)
        etCity = findViewById(R.id.etSearchCity)
        etDistrict = findViewById(R.id.etSearchDistrict)

        recycler.layoutManager = LinearLayoutManager(this)

        // 1. User Search Adapter with infinite offset pagination
        usersAdapter = SearchUsersAdapter({ clickedUser ->
            val intent = Intent(this, UserProfileActivity::class.java)
            // The tapped user's id goes to the profile screen under the "USER_ID" key.
            intent.putExtra("USER_ID", clickedUser.id)
            startActivity(intent)
        }, {
            // Load-more hook from the users adapter. Repeated triggers while a page is in flight
            // are ignored by loadMoreUsers' isLoading check.
            loadMoreUsers()
        })

        // 2. Post Adapter
        val currentUsername = if (isGuestMode) {
            // Guests show their account name. Signed-in users read USERNAME from SelaPrefs,
            // falling back to an empty string.
            GuestAuthHelper.getAccountName(this)
        } else {
            val prefs = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
            prefs.getString("USERNAME", "") ?: ""
        }

        // Shared by the like button (emoji null) and the emoji picker. It sends toggleLike and, on
        // success, rebuilds the post from the server's reply. A failed or unsuccessful call leaves
        // the post untouched.
        val reactToSearchPost: (Post, String?) -> Unit = { post, emoji ->
            RetrofitClient.instance.toggleLike(post.id, LikeRequest(currentUserId, post.id, emoji))
                .enqueue(object : Callback<LikeResponse> {
                    override fun onResponse(call: Call<LikeResponse>, response: Response<LikeResponse>) {
                        val likeBody = response.body()
                        if (response.isSuccessful && likeBody != null) {
                            // The post is looked up by id again because a new search may have
                            // replaced the list while the request was pending. If the post is
                            // gone, the reply is dropped.
                            val idx = postsList.indexOfFirst { it.id == post.id }
                            if (idx >= 0) {
                                val oldPost = postsList[idx]
                                val newLiked = likeBody.is_liked_by_me
                                // The reaction shown is the server's own first, then the emoji
                                // that was sent, then a heart. It is null when the post ends up
                                // not liked.
                                val newReaction = if (newLiked) {
                                    likeBody.my_reaction ?: emoji ?: "❤️"
                                } else {
                                    null
                                }
                                // This fallback count is used only if the server omits
                                // likes_count. With an old count of 5: newly liked gives 6,
                                // already liked (an emoji change) stays 5, and unliked gives 4. An
                                // old count of 0 that is unliked gives -1, which is clamped to 0.
                                val optimisticCount = (if (newLiked) {
                                    if (oldPost.is_liked_by_me == true) oldPost.likes_count ?: 0 else (oldPost.likes_count ?: 0) + 1
                                } else {
                                    (oldPost.likes_count ?: 0) - 1
                                }).coerceAtLeast(0)
                                val updated = oldPost.copy(
                                    is_liked_by_me = newLiked,
                                    my_reaction = newReaction,
                                    likes_count = likeBody.likes_count ?: optimisticCount,
                                    reaction_summary = likeBody.reaction_summary,
                                )
                                postsList[idx] = updated
                                // Passes a snapshot, so the adapter never holds the mutable list
                                // itself.
                                postsAdapter.updatePosts(postsList.toList())
                            }
                        }
                    }
                    // A network failure changes nothing on screen.
                    override fun onFailure(call: Call<LikeResponse>, t: Throwable) {
                    }
                })
        }

        // Post mode hides the composer, and the callbacks for messaging, editing, deleting, wallet
        // actions and following do nothing on this screen.
        postsAdapter = PostsAdapter(
            posts = postsList,
            currentUserId = currentUserId,
            currentUsername = currentUsername,
            showComposer = false,
            onLikeClick = { post ->
                if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_like))) {
                    // The reaction is sent only when requireAuth returns true, so a guest tap does
                    // not reach the server.
                    reactToSearchPost(post, null)
                }
            },
            onCommentClick = { post ->
                CommentsBottomSheetHelper.show(this, post, currentUserId) { newCount ->
                    val idx = postsList.indexOfFirst { it.id == post.id }
                    // The adapter is refreshed only when the sheet reports a count that differs
                    // from the stored one.
                    if (idx >= 0 && (postsList[idx].comments_count ?: 0) != newCount) {
                        postsList[idx] = postsList[idx].copy(comments_count = newCount)
                        postsAdapter.updatePosts(postsList.toList())
                    }
                }
            },
            onMessageClick = { },
            onDeletePost = { },
            onEditPost = { },
            onComposerClick = { },
            onTransferClick = { },
            onReceiveClick = { },
            onTopupClick = { },
            onFollowClick = { },
            onAvatarClick = { post ->
                val intent = Intent(this, UserProfileActivity::class.java)
                intent.putExtra("USER_ID", post.user_id)
                startActivity(intent)
            },
            onShareClick = { post ->
                PostShareAndViewHelper.showShareDialog(
                    activity = this,
                    currentUserId = currentUserId,
                    post = post,
                    onSharesUpdated = { rootId, newCount ->
                        var changed = false
                        for (i in postsList.indices) {
                            // Every post in the list is checked, not just the first match, because
                            // the original and its reposts can all be present.
                            val p = postsList[i]
                            // The original (id equals rootId) and any repost of it (shared_post_id
                            // equals rootId) all take the same new share count.
                            if (p.id == rootId || p.shared_post_id == rootId) {
                                postsList[i] = p.copy(shares_count = newCount)
                                changed = true
                            }
                        }
                        if (changed) postsAdapter.updatePosts(postsList.toList())
                    }
                )
            },
            onReactEmoji = { post, emoji ->
                if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_react))) {
                    reactToSearchPost(post, emoji)
                }
            },
            onLikesCountClick = { post ->
                PostLikesHelper.showLikesSheet(
                    activity = this,
                    postId = post.id,
                    currentUserId = currentUserId,
                    likesCount = post.likes_count ?: 0
                )
            }
        )
        // Guests start in post mode through switchMode, which also attaches postsAdapter and
        // fetches categories. Signed-in users start with usersAdapter and keep the default "users"
        // mode.
        if (isGuestMode) {
            btnModeUsers.text = getString(R.string.search_users_locked)
            switchMode("posts")
        } else {
            recycler.adapter = usersAdapter
        }

        // Action Controls
        btnModeUsers.setOnClickListener {
            // Guests are prompted and the mode stays as it is. switchMode repeats the same guard.
            if (isGuestMode) {
                GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_search_users))
                return@setOnClickListener
            }
            switchMode("users")
        }
        btnModePosts.setOnClickListener { switchMode("posts") }

        findViewById<MaterialButton>(R.id.btnToggleSearchCats).setOnClickListener {
            // Hides the panel if it is showing. Otherwise it shows the panel and either fetches
            // categories the first time or redraws from the cache.
            if (layoutCatContainer.visibility == android.view.View.VISIBLE) {
                layoutCatContainer.visibility = android.view.View.GONE
            } else {
                layoutCatContainer.visibility = android.view.View.VISIBLE
                if (categoriesResponse == null) {
                    fetchCategories()
                } else {
                    renderCategoryFilterGrid()
                }
            }
        }

        findViewById<MaterialButton>(R.id.btnToggleSearchLoc).setOnClickListener {
            // Only visibility changes here. performNewSearch reads the location fields even while
            // they are hidden.
            layoutLocContainer.visibility = if (layoutLocContainer.visibility == android.view.View.VISIBLE) {
                android.view.View.GONE
            } else {
                android.view.View.VISIBLE
            }
        }

        findViewById<MaterialButton>(R.id.btnDoSearch).setOnClickListener {
            performNewSearch()
        }

        // Any editor action, such as the keyboard's search key, runs the search, and returning
        // true consumes the event.
        etQuery.setOnEditorActionListener { _, _, _ ->
            performNewSearch()
            true
        }
    }

    override fun onResume() {
        super.onResume()
        // Badges are refreshed on every resume for signed-in users only.
        if (!isGuestMode && ::bottomNav.isInitialized) {
            BottomNavBadgeHelper.refreshBadges(bottomNav, currentUserId)
        }
    }

    private fun switchMode(mode: String) {
        // Guests who ask for user mode are prompted, and searchMode is left unchanged.
        if (isGuestMode && mode == "users") {
            GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_search_users))
            return
        }
        searchMode = mode
        if (mode == "users") {
            btnModeUsers.setBackgroundColor(Color.parseColor("#2563EB"))
            btnModeUsers.setTextColor(Color.WHITE)
            btnModePosts.setBackgroundColor(Color.parseColor("#E5E7EB"))
            btnModePosts.setTextColor(Color.parseColor("#374151"))

            layoutPostFilters.visibility = View.GONE
            etQuery.hint = getString(R.string.search_hint_users)
            // The status line appears only when this mode's list is empty, and it then shows the
            // mode's prompt text.
            tvStatus.visibility = if (usersList.isEmpty()) View.VISIBLE else View.GONE
            tvStatus.text = getString(R.string.search_status_users)
            // Swapping adapters leaves both lists intact, so returning to a mode shows its last
            // results.
            recycler.adapter = usersAdapter
        } else {
            btnModePosts.setBackgroundColor(Color.parseColor("#2563EB"))
            btnModePosts.setTextColor(Color.WHITE)
            btnModeUsers.setBackgroundColor(Color.parseColor("#E5E7EB"))
            btnModeUsers.setTextColor(Color.parseColor("#374151"))

            layoutPostFilters.visibility = View.VISIBLE
            etQuery.hint = getString(R.string.search_hint_posts)
            tvStatus.visibility = if (postsList.isEmpty()) View.VISIBLE else View.GONE
            tvStatus.text = getString(R.string.search_status_posts)
            recycler.adapter = postsAdapter

            // Categories are requested the first time post mode is entered, and again later if
            // that first fetch failed.
            if (categoriesResponse == null) {
                fetchCategories()
            }
        }
    }

    private fun fetchCategories() {
        RetrofitClient.instance.getCategories().enqueue(object : Callback<CategoriesResponse> {
            override fun onResponse(call: Call<CategoriesResponse>, response: Response<CategoriesResponse>) {
                // On an error or failure nothing is cached, so the next panel toggle or switch to
                // post mode retries the fetch.
                if (response.isSuccessful && response.body() != null) {
                    categoriesResponse = response.body()
                    renderCategoryFilterGrid()
                }
            }
            override fun onFailure(call: Call<CategoriesResponse>, t: Throwable) {
            }
        })
    }

    private fun renderCategoryFilterGrid() {
        // Nothing is drawn until categories have loaded.
        val resp = categoriesResponse ?: return
        // The whole panel is rebuilt on each call. Every selection click calls this method again
        // to redraw the highlight.
        layoutCatContainer.removeAllViews()

        // The server's column count is clamped to between 1 and 6. For example, 0 becomes 1 and 10
        // becomes 6.
        val cols = resp.columns.coerceIn(1, 6)
        
        // "All Categories" Button Toggle
        val allBtn = MaterialButton(this).apply {
            text = getString(if (selectedCategoryId == null) R.string.search_all_cats_checked else R.string.feed_all_categories)
            setTextSize(11f)
            val defBg = "#F3F4F6"
            val selBg = "#2563EB"
            val selColor = Color.WHITE
            val defColor = "#374151"
            setBackgroundColor(if (selectedCategoryId == null) Color.parseColor(selBg) else Color.parseColor(defBg))
            setTextColor(if (selectedCategoryId == null) selColor else Color.parseColor(defColor))
            // Clears the category filter, which the redraw shows as "All" highlighted.
            setOnClickListener {
                selectedCategoryId = null
                renderCategoryFilterGrid()
            }
        }
        layoutCatContainer.addView(allBtn)

        // Grid of top-level categories
        val gridLayout = GridLayout(this).apply {
            columnCount = cols
        }

        // Only top-level categories (parent_id null) get buttons. Their subcategories are not
        // offered.
        resp.categories.filter { it.parent_id == null }.forEach { cat ->
            val isSel = selectedCategoryId != null && selectedCategoryId == cat.id
            val btn = MaterialButton(this).apply {
                // Icon and name are joined, and trim removes the leading space when the icon is
                // missing.
                text = "${cat.icon ?: ""} ${cat.name}".trim()
                setTextSize(11f)
                setBackgroundColor(if (isSel) Color.parseColor("#2563EB") else Color.parseColor("#EFF6FF"))
                setTextColor(if (isSel) Color.WHITE else Color.parseColor("#1D4ED8"))
                val params = GridLayout.LayoutParams().apply {
                    // A width of 0 with weight 1 shares each row equally among the columns.
                    width = 0
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    setMargins(4, 4, 4, 4)
                }
                layoutParams = params
                setOnClickListener {
                    // Tapping the selected category again clears the selection. Tapping a
                    // different one moves the selection to it.
                    selectedCategoryId = if (selectedCategoryId == cat.id) null else cat.id
                    renderCategoryFilterGrid()
                }
            }
            gridLayout.addView(btn)
        }
        layoutCatContainer.addView(gridLayout)
    }

    private fun performNewSearch() {
        val query = etQuery.text.toString().trim()
        val country = etCountry.text.toString().trim()
        val city = etCity.text.toString().trim()
        val district = etDistrict.text.toString().trim()

        // User search needs query text. The category and location filters are ignored in this
        // mode.
        if (searchMode == "users") {
            if (query.isEmpty()) {
                Toast.makeText(this, getString(R.string.search_enter_text), Toast.LENGTH_SHORT).show()
                return
            }
            currentQuery = query
            // Cancelling and clearing isLoading lets the new first page start even if an older
            // page is still in flight. Any late reply from that page fails the identity check in
            // loadMoreUsers.
            usersCall?.cancel()
            isLoading = false
            offset = 0
            usersList.clear()
            tvStatus.visibility = View.VISIBLE
            tvStatus.text = getString(R.string.search_searching)
            // The old rows stay in the adapter until the first page of the new search arrives.
            loadMoreUsers()
        } else {
            // Validation: Must have at least query text, or category filter, or location filter
            if (query.isEmpty() && selectedCategoryId == null && country.isEmpty() && city.isEmpty() && district.isEmpty()) {
                Toast.makeText(this, getString(R.string.search_enter_filter), Toast.LENGTH_SHORT).show()
                return
            }

            // Post search is not paged: one request asks for 30 posts from offset 0, and blank
            // filters are sent as null.
            tvStatus.visibility = View.VISIBLE
            tvStatus.text = getString(R.string.search_searching_posts)

            RetrofitClient.instance.searchPosts(
                userId = currentUserId,
                query = query.ifEmpty { null },
                categoryId = selectedCategoryId,
                country = country.ifEmpty { null },
                city = city.ifEmpty { null },
                district = district.ifEmpty { null },
                limit = 30,
                offset = 0
            ).enqueue(object : Callback<PostsResponse> {
                override fun onResponse(call: Call<PostsResponse>, response: Response<PostsResponse>) {
                    // A successful reply replaces the list wholesale. It is not appended.
                    if (response.isSuccessful && response.body() != null) {
                        val body = response.body()!!
                        postsList.clear()
                        postsList.addAll(body.posts)
                        postsAdapter.updatePosts(postsList.toList())
                        // The "no posts" text is left visible only when the reply held no posts.
                        tvStatus.visibility = if (postsList.isEmpty()) View.VISIBLE else View.GONE
                        tvStatus.text = getString(R.string.search_no_posts)
                    } else {
                        // On a server error the status line, still visible from "searching", shows
                        // the error. The old posts stay in the list.
                        tvStatus.text = getString(R.string.search_err)
                    }
                }
                override fun onFailure(call: Call<PostsResponse>, t: Throwable) {
                    tvStatus.text = getString(R.string.common_conn_err_msg, t.message ?: "")
                }
            })
        }
    }

    private fun loadMoreUsers() {
        // Returns early while a page is loading or before any user search has set currentQuery.
        if (isLoading || currentQuery.isEmpty()) return
        isLoading = true

        val call = RetrofitClient.instance.searchUsers(currentQuery, currentUserId, PAGE_SIZE, offset)
        usersCall = call
        call.enqueue(object : Callback<SearchUsersResponse> {
                override fun onResponse(call: Call<SearchUsersResponse>, response: Response<SearchUsersResponse>) {
                    // Drops replies from any call other than the latest. Such a call was cancelled
                    // or superseded by performNewSearch.
                    if (call !== usersCall) return
                    isLoading = false
                    if (response.isSuccessful && response.body() != null) {
                        val body = response.body()!!
                        usersList.addAll(body.users)
                        // The offset advances by the count received, not by PAGE_SIZE, so a short
                        // last page is measured correctly.
                        offset += body.users.size

                        // has_more is passed along so that the adapter decides whether to request
                        // another page.
                        usersAdapter.updateUsers(usersList.toList(), body.has_more)
                        tvStatus.visibility = if (usersList.isEmpty()) View.VISIBLE else View.GONE
                        tvStatus.text = getString(R.string.search_no_results)
                    } else {
                        // isLoading is already cleared, so the next load-more retries from the
                        // same offset.
                        tvStatus.text = getString(R.string.search_err)
                    }
                }

                override fun onFailure(call: Call<SearchUsersResponse>, t: Throwable) {
                    if (call !== usersCall) return
                    isLoading = false
                    // Connection errors show the exception message, or an empty string when it has
                    // none.
                    tvStatus.text = getString(R.string.common_conn_err_msg, t.message ?: "")
                }
            })
    }

    private fun setupBottomNavigation() {
        bottomNav = findViewById(R.id.bottomNav)
        val nav = bottomNav
        // Marks the search tab as the current tab.
        nav.menu.findItem(R.id.nav_search)?.isChecked = true
        if (!isGuestMode) {
            BottomNavBadgeHelper.refreshBadges(nav, currentUserId)
        }
        // Each other tab starts its activity and finishes this one. For guests, notifications,
        // messages and profile return false after the auth prompt, so the selection does not move.
        nav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> {
                    val i = Intent(this, HomeActivity::class.java)
                    if (isGuestMode) {
                        // Home gets EXTRA_GUEST_MODE so that it starts in guest mode too.
                        i.putExtra("EXTRA_GUEST_MODE", true)
                    }
                    startActivity(i)
                    finish()
                    true
                }
                // Reselecting the search tab is accepted and does nothing.
                R.id.nav_search -> true
                R.id.nav_notifications -> {
                    if (isGuestMode) {
                        GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_notifs))
                        return@setOnItemSelectedListener false
                    }
                    startActivity(Intent(this, NotificationsActivity::class.java))
                    finish()
                    true
                }
                R.id.nav_messages -> {
                    if (isGuestMode) {
                        GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_chat))
                        return@setOnItemSelectedListener false
                    }
                    startActivity(Intent(this, ChatListActivity::class.java))
                    finish()
                    true
                }
                R.id.nav_profile -> {
                    if (isGuestMode) {
                        GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_profile))
                        return@setOnItemSelectedListener false
                    }
                    val i = Intent(this, UserProfileActivity::class.java)
                    i.putExtra("USER_ID", currentUserId)
                    // FROM_BOTTOM_NAV tells the profile screen it was opened from the bottom bar,
                    // alongside the user's own id.
                    i.putExtra("FROM_BOTTOM_NAV", true)
                    startActivity(i)
                    finish()
                    true
                }
                else -> false
            }
        }
    }
}
