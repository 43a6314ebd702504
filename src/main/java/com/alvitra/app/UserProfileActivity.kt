/*
 * Shows one user's profile as a RecyclerView list: a header row followed by that user's posts,
 * loaded a page at a time. It also handles follow, chat, like, report and block actions, and, on
 * the viewer's own profile, avatar and cover uploads plus a side drawer. loadProfile fills
 * profileHeader and loadMorePosts fills profilePosts; after either changes, rebuildList merges
 * them into one item list for the adapter. offset, hasMorePosts, isLoadingPosts and
 * postsRequestGen together control paging. Every full refresh follows the same order: set offset
 * to 0, set hasMorePosts to true, then call loadProfile and loadMorePosts.
 */
package com.alvitra.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.alvitra.app.data.cache.CacheManager
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Reads the profile to show from the USER_ID Intent extra and the viewer from GuestAuthHelper; it
 * finishes at once if either id is unusable for the current mode.
 */
class UserProfileActivity : SelaBaseActivity() {

    /**
     * Read once in onCreate; onResume compares it with the live guest state to notice a login that
     * happened while this screen was in the back stack.
     */
    private var isGuestMode: Boolean = false // mehmon rejimi
    /**
     * Stays -1 when the USER_ID extra is missing, and onCreate then finishes the activity before
     * any view setup.
     */
    private var targetUserId: Int = -1

    /**
     * Mirrors is_following from the last successful loadProfile; toggleFollow uses it to choose
     * follow or unfollow, and changes it only after the server reports success.
     */
    private var isFollowing: Boolean = false
    /**
     * Replaced by a new instance on every successful loadProfile, so the adapter is built with the
     * latest userProfileImageUrl.
     */
    private lateinit var adapter: UserProfileAdapter
    /**
     * Working list that rebuildList clears and refills; the adapter receives a copy, never this
     * list itself.
     */
    private val allItems = mutableListOf<ProfileItem>()
    /**
     * Posts loaded so far, in server order and without repeated ids. Callbacks replace entries in
     * place with copy() and then call rebuildList.
     */
    internal val profilePosts = mutableListOf<Post>()

    /**
     * Null until the first successful loadProfile; while it is null, rebuildList leaves out the
     * header row and shows posts only.
     */
    internal var profileHeader: ProfileItem.Header? = null
    /**
     * The viewer's id. It is compared with targetUserId throughout to decide whether this is the
     * viewer's own profile, and it is sent with most requests.
     */
    internal var currentUserId: Int = -1
    /**
     * Set from the server's profile response or after an avatar change; createAdapter copies it
     * into the adapter when the adapter is built.
     */
    internal var userProfileImageUrl: String? = null

    /** Profil paneli + bottom nav da to‘liq ekran uchun */
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    /**
     * Created in onCreate with a refresh callback; onActivityResult lets it handle results first,
     * so its request codes must not be 3001 or 3002.
     */
    private lateinit var postComposer: ProfilePostComposerHelper

    /**
     * Count of posts the server has returned so far, duplicates included, and the start of the
     * next page. A value of 0 means the next loadMorePosts replaces the list.
     */
    internal var offset = 0
    /**
     * Becomes false once a page arrives with fewer than PAGE_SIZE posts; it is reset to true
     * before each refresh.
     */
    internal var hasMorePosts = true
    private var isLoadingPosts = false
    /**
     * Incremented for each posts request. A response whose captured value no longer matches is
     * dropped, so only the newest request changes the list.
     */
    private var postsRequestGen = 0
    private val PAGE_SIZE = 15

    // Avatar va muqova tanlash so'rovi kodlari (gallereyadan rasm)
    private val PICK_AVATAR_REQUEST = 3001
    /**
     * Request codes that onActivityResult uses to tell a picked avatar from a picked cover.
     */
    private val PICK_COVER_REQUEST = 3002

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any RetrofitClient.instance call made by this activity or its callbacks.
        RetrofitClient.init(applicationContext)

        // Fullscreen status bar qo'llab-quvvatlash (Cutout mode)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // On API 28 and above, lets the window draw into the display cutout along the short
            // edges.
            window.attributes.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // 🔥 FULLSCREEN STATUS BAR: Header statusBar orqasiga cho'zilishi uchun windowni Edge-to-Edge rejimiga o'tkazamiz
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Content now draws behind the status and navigation bars; the insets listener below adds
        // back the padding the toolbar, bottom nav and drawer need.
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.WHITE // 🔥 NavBar uchun

        // Status bar icons are set light to show over the header, and navigation bar icons dark to
        // show over the white navigation bar.
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false // 🔥 Status bar iconkalari oq rangda turadi
            isAppearanceLightNavigationBars = true // 🔥 Nav bar iconlari qora rangda turadi
        }

        setContentView(R.layout.activity_user_profile)

        // The same preferences file that logout clears and that loadProfile and onResume read and
        // write.
        val prefs = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)

        // Mehmon rejimini aniqlash
        isGuestMode = GuestAuthHelper.isGuest(this)
        // For a guest this may resolve to a non-positive id; guests are still allowed to view
        // profiles.
        currentUserId = GuestAuthHelper.resolveUserId(this)
        targetUserId = intent.getIntExtra("USER_ID", -1)

        // Returning right after finish() keeps the rest of onCreate from running on an activity
        // that is closing.
        if (targetUserId <= 0) {
            finish()
            return
        }
        // A logged-in viewer must have a positive id. A guest gets past this check with any id.
        if (!isGuestMode && currentUserId <= 0) {
            finish()
            return
        }

        drawerLayout = findViewById(R.id.drawerLayoutProfile)
        navigationView = findViewById(R.id.navigationViewProfile)
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbarProfile)

        // 🔥 FULLSCREEN PADDING: Toolbar va Bottom Nav uchun system insetlarni qo'shamiz
        ViewCompat.setOnApplyWindowInsetsListener(drawerLayout) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // 💡 ACTION BAR ICHIDA MARGIN BO'LMASLIGI UCHUN YUQORIGA PADDING QO'YAMIZ
            toolbar.setPadding(0, systemBars.top, 0, 0)
            // On each insets pass, pads the toolbar's top, the bottom nav's bottom and both ends
            // of the drawer by the system bar sizes. The insets are returned unconsumed, so child
            // views still receive them.
            findViewById<View>(R.id.bottomNav)?.setPadding(0, 0, 0, systemBars.bottom)
            navigationView.setPadding(0, systemBars.top, 0, systemBars.bottom)
            insets
        }

        // Swipe bilan yopilishni o‘chirib, faqat ☰ orqali — profil barqaror
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // The drawer starts locked closed, so a swipe cannot open it. It is unlocked while open so
        // a swipe can close it, and locked again once it closes.
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                // Menyu ochiq: qulfni ochamiz
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }
            override fun onDrawerClosed(drawerView: View) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }
        })

        // Bottom-nav orqali (yoki taskRoot sifatida) ochilganda hamburger menyu ko'rsatiladi
        val openedAsPrimaryTabRoot =
            intent.getBooleanExtra("FROM_BOTTOM_NAV", false) || isTaskRoot

        // Only the viewer's own profile gets drawer access. The hamburger is shown when the screen
        // is a primary tab, meaning it was opened from bottom nav or is the task root. Otherwise a
        // back arrow is shown with an overflow icon that opens the drawer.
        if (targetUserId == currentUserId) {
            toolbar.title = ""
            if (openedAsPrimaryTabRoot) {
                // ☰ ochiq navigatsiya menyusi
                toolbar.setNavigationIcon(R.drawable.ic_menu)
                toolbar.setNavigationOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }
            } else {
                // Chatdan/boshqadan ochilsa — standart orqaga
                toolbar.setNavigationOnClickListener { finish() }
                // Menyu tugmasi (faqat ikonka)
                val plusItem = toolbar.menu.add(0, 9001, 0, getString(R.string.up_menu_btn))
                plusItem.setIcon(R.drawable.ic_menu)
                plusItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS)
                // Only menu id 9001, the item added just above, opens the drawer; any other item
                // is reported as not handled.
                toolbar.setOnMenuItemClickListener { menuItem ->
                    if (menuItem.itemId == 9001) {
                        drawerLayout.openDrawer(GravityCompat.START)
                        true
                    } else false
                }
            }
            // Called only for the viewer's own profile, so on other profiles the drawer has no
            // header data and no item listener.
            setupProfileDrawer(prefs)
        } else {
            toolbar.title = ""
            // On someone else's profile the navigation icon simply closes the screen.
            toolbar.setNavigationOnClickListener { finish() }
        }
        setupBottomNavigation()

        val recycler = findViewById<RecyclerView>(R.id.recyclerProfile)
        val layoutManager = LinearLayoutManager(this)
        recycler.layoutManager = layoutManager

        // The composer calls this after publishing. It resets paging and reloads both header and
        // posts; because offset is 0, loadMorePosts runs even if a page request is still in
        // flight.
        postComposer = ProfilePostComposerHelper(this, currentUserId) {
            offset = 0
            hasMorePosts = true
            loadProfile()
            loadMorePosts()
        }

        // The adapter must be set before the first load finishes, because every response callback
        // calls rebuildList, which uses it.
        adapter = createAdapter()

        recycler.adapter = adapter

        // === INFINITE SCROLL (Pagination) ===
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Paging starts only on a downward scroll, when no request is running and more
                // posts are expected.
                if (dy > 0 && !isLoadingPosts && hasMorePosts) {
                    val totalItemCount = layoutManager.itemCount
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    // Header'dan tashqari elementlar bo'lsa va ekran oxiriga yaqin kelganda
                    // keyingi sahifani yuklaymiz.
                    if (totalItemCount > 1 && lastVisibleItem >= totalItemCount - 4) {
                        // Example: with 20 rows (header plus 19 posts) and row 16 as the last
                        // visible one, 16 >= 20 - 4, so the next page is requested. totalItemCount
                        // > 1 requires at least one post row below the header.
                        loadMorePosts()
                    }
                }
            }
        })

        // The two requests run in parallel, and each calls rebuildList when it returns, so posts
        // can appear before the header row does.
        loadProfile()
        loadMorePosts()
    }

    /**
     * The drawer name falls back from DISPLAY_NAME to USERNAME to a default string; the second
     * fallback covers a USERNAME key stored with a null value.
     */
    private fun setupProfileDrawer(prefs: SharedPreferences) {
        val name = prefs.getString("DISPLAY_NAME", null)
            ?: prefs.getString("USERNAME", getString(R.string.up_default_user))
            ?: getString(R.string.up_default_user)
        val email = prefs.getString("EMAIL", "")
        updateDrawerHeader(name, email ?: "", prefs.getString("PROFILE_IMAGE_URL", null))

        // Each tap closes the drawer before routing. Returning true marks the tapped item as
        // selected.
        navigationView.setNavigationItemSelectedListener { item ->
            drawerLayout.closeDrawer(GravityCompat.START)
            when (item.itemId) {
                R.id.nav_home -> {
                    startActivity(Intent(this, HomeActivity::class.java).apply {
                        // CLEAR_TOP with SINGLE_TOP brings back an existing HomeActivity instead
                        // of stacking a new one, and this screen then finishes.
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    })
                    finish()
                }
                R.id.nav_profile -> {
                    // allaqachon profil
                }
                R.id.nav_wallet -> {
                    startActivity(Intent(this, WalletActivity::class.java))
                }
                R.id.nav_my_following -> {
                    startActivity(Intent(this, MyFollowingActivity::class.java))
                }
                R.id.nav_privacy -> {
                    startActivity(Intent(this, PrivacyActivity::class.java))
                }
                R.id.nav_blocked_users -> {
                    startActivity(Intent(this, BlockedUsersActivity::class.java))
                }
                R.id.nav_settings -> {
                    startActivity(Intent(this, SettingsActivity::class.java))
                }
                R.id.nav_language -> {
                    LocaleHelper.showLanguagePickerDialog(this)
                }
                R.id.nav_admin_chat -> {
                    startActivity(Intent(this, AdminMessagesActivity::class.java))
                }
                R.id.nav_messages -> {
                    startActivity(Intent(this, ChatListActivity::class.java))
                }
                R.id.nav_logout -> {
                    logout()
                }
            }
            true
        }
        // Refreshes the unread count shown on the admin-chat drawer item as soon as the drawer is
        // set up.
        refreshAdminChatDrawerBadge()
    }

    /** Admin bilan suhbat bo‘yicha o‘qilmagan — drawer sarlavhasida ko‘rsatadi */
    private fun refreshAdminChatDrawerBadge() {
        // Skipped when the drawer view is not yet set or the viewer has no positive id, as with a
        // guest.
        if (!::navigationView.isInitialized || currentUserId <= 0) return
        RetrofitClient.instance.getAdminChatUnreadCount(currentUserId).enqueue(object : Callback<AdminChatUnreadResponse> {
            override fun onResponse(call: Call<AdminChatUnreadResponse>, response: Response<AdminChatUnreadResponse>) {
                // An error response or missing body counts as 0 unread, which restores the plain
                // title. A network failure leaves the title unchanged.
                val cnt = response.body()?.unread_count ?: 0
                val item = navigationView.menu.findItem(R.id.nav_admin_chat) ?: return
                item.title = if (cnt > 0) {
                    getString(R.string.drawer_admin_chat_cnt, cnt)
                } else {
                    getString(R.string.drawer_admin_chat)
                }
            }
            override fun onFailure(call: Call<AdminChatUnreadResponse>, t: Throwable) {}
        })
    }

    /**
     * Fills the first header view of the navigation drawer with the name, email and avatar passed
     * in.
     */
    internal fun updateDrawerHeader(name: String, email: String, avatarUrl: String?) {
        val header = navigationView.getHeaderView(0)
        header.findViewById<TextView>(R.id.navHeaderName).text = name
        header.findViewById<TextView>(R.id.navHeaderEmail).text = email
        val img = header.findViewById<CircleImageView>(R.id.navHeaderImage)
        if (!avatarUrl.isNullOrEmpty()) {
            // Paths that do not start with http are treated as server-relative and prefixed with
            // the app's fixed base host before Glide loads them.
            val full = if (avatarUrl.startsWith("http")) avatarUrl else "https://app.example$avatarUrl"
            Glide.with(this).load(full).placeholder(android.R.drawable.ic_menu_myplaces).into(img)
        } else {
            // Clearing the Glide request first stops a load still in progress from replacing the
            // placeholder set on the next line.
            Glide.with(this).clear(img)
            img.setImageResource(android.R.drawable.ic_menu_myplaces)
        }
    }

    /**
     * Stops the call service, the websocket and background checks while the session data still
     * exists. It then wipes the stored session and opens MainActivity on its auth screen.
     */
    private fun logout() {
        val prefs = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
        SelaCallService.stop(this)
        SelaWebSocketManager.disconnect()
        NotificationHelper.cancelBackgroundChecks(this)
        // Removes every key in SelaPrefs, including the stored user id, name and image URL.
        prefs.edit().clear().apply()
        LocaleHelper.onLogoutReset(this)
        val i = Intent(this, MainActivity::class.java).apply {
            putExtra("EXTRA_FORCE_AUTH_SCREEN", true)
            // NEW_TASK with CLEAR_TASK removes the whole back stack, so Back cannot return to a
            // logged-in screen.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(i)
        finish()
    }

    /**
     * onResume also runs right after onCreate, so on the viewer's own profile the first start
     * sends loadProfile twice.
     */
    override fun onResume() {
        super.onResume()
        // Mehmon rejimida: foydalanuvchi tizimga kirgan bo'lsa, ekranni qayta yaratamiz
        if (isGuestMode) {
            // A guest screen is rebuilt once the user has logged in, so onCreate runs again with
            // real ids. While still a guest, nothing else is refreshed.
            if (!GuestAuthHelper.isGuest(this)) recreate()
            return
        }
        // Re-reads the stored name, email and image so the drawer shows values saved on other
        // screens, then reloads the header and the unread badge.
        if (targetUserId == currentUserId) {
            val prefs = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
            val name = prefs.getString("DISPLAY_NAME", null)
                ?: prefs.getString("USERNAME", getString(R.string.up_default_user))
                ?: getString(R.string.up_default_user)
            val email = prefs.getString("EMAIL", "")
            updateDrawerHeader(name, email ?: "", prefs.getString("PROFILE_IMAGE_URL", null))
            loadProfile()
            refreshAdminChatDrawerBadge()
        }
    }

    /**
     * Builds a new adapter with callbacks into this activity. Like, follow, chat, support, block,
     * report, mute and emoji actions first pass GuestAuthHelper.requireAuth. Comments, editing,
     * deleting, sharing, the composer and avatar or cover actions are wired without that check.
     */
    private fun createAdapter(): UserProfileAdapter {
        return UserProfileAdapter(
            currentUserId = currentUserId,
            userProfileImageUrl = userProfileImageUrl,
            onLikeClick = { post ->
                if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_like))) toggleLike(post)
            },
            onCommentClick = { post ->
                CommentsBottomSheetHelper.show(
                    activity = this,
                    post = post,
                    currentUserId = currentUserId
                ) { newCount ->
                    val i = profilePosts.indexOfFirst { p -> p.id == post.id }
                    // The list is rebuilt only when the count really changed; a null stored count
                    // is treated as 0.
                    if (i >= 0 && ((profilePosts[i].comments_count ?: 0) != newCount)) {
                        profilePosts[i] = profilePosts[i].copy(comments_count = newCount)
                        rebuildList()
                    }
                }
            },
            onFollowClick = { if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_follow))) toggleFollow() },
            onMessageClick = { if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_chat))) startChat() },
            onSupportClick = { if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_support))) showSupportDialog() },
            onLoadMore = { loadMorePosts() },
            targetUserId = targetUserId,
            onEditPost = { post -> showEditPostDialog(post) },
            onDeletePost = { post -> confirmDeletePost(post) },
            onBlockUserClick = { if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_block))) confirmGlobalBlockUser() },
            onReportUserClick = { if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_report))) showReportUserDialog() },
            onReportPostClick = { post -> if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_report))) showReportPostDialog(post) },
            onCoverClick = { imageUrl ->
                    val intent = Intent(this, FullScreenImageActivity::class.java)
                    intent.putExtra("IMAGE_URL", imageUrl)
                    startActivity(intent)
            },
            onMutePost = { post -> if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_mute))) toggleMutePost(post) },
            onShareClick = { post ->
                PostShareAndViewHelper.showShareDialog(
                    activity = this,
                    currentUserId = currentUserId,
                    post = post,
                    onSharesUpdated = { rootId, newCount ->
                        var changed = false
                        profilePosts.forEachIndexed { i, p ->
                            if (p.id == rootId || p.shared_post_id == rootId) {
                                // Updates the original post and every repost of it. Example: with
                                // rootId 7, the post with id 7 and any post with shared_post_id 7
                                // both get the new shares_count.
                                profilePosts[i] = p.copy(shares_count = newCount)
                                changed = true
                            }
                        }
                        if (changed) rebuildList()
                    },
                    onRepostCreated = {
                        if (targetUserId == currentUserId) {
                            // A new repost appears in the viewer's own feed, so the list is
                            // reloaded only when this is the viewer's own profile.
                            offset = 0
                            hasMorePosts = true
                            loadProfile()
                            loadMorePosts()
                        }
                    }
                )
            },
            onReactEmoji = { post, emoji ->
                if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_react))) toggleLike(post, emoji)
            },
            onLikesCountClick = { post ->
                PostLikesHelper.showLikesSheet(this, post.id, currentUserId, post.likes_count ?: 0)
            },
            onUploadMyAvatarClick = { pickMyAvatarFromGallery() },
            onDeleteMyAvatarClick = {
                AvatarUploadHelper.delete(this, currentUserId) {
                    // Passing null resets the stored avatar and shows the placeholder in the
                    // drawer.
                    applyMyAvatarUpdated(null)
                }
            },
            onAvatarClick = { imageUrl ->
                    val intent = Intent(this, FullScreenImageActivity::class.java)
                    intent.putExtra("IMAGE_URL", imageUrl)
                    startActivity(intent)
            },
            onUploadMyCoverClick = { pickMyCoverFromGallery() },
            onDeleteMyCoverClick = {
                AvatarUploadHelper.deleteCover(this, currentUserId) { loadProfile() }
            },
            onEditDisplayNameClick = { showEditDisplayNameDialog() },
            onComposerClick = { postComposer.open() },
            onMoreMenuClick = { anchor -> showProfileMoreMenu(anchor) },
            onPinPost = { post -> togglePinPost(post) }
        )
    }


    /** Faqat ko‘rinadigan Ism (tekshirilgan profil emas — username bilan adashtirmaslik) */
    private fun showEditDisplayNameDialog() {
        // Pre-fills the current header name, empty before the profile has loaded, and places the
        // cursor at the end.
        val current = profileHeader?.name ?: ""
        val input = EditText(this).apply {
            setText(current)
            hint = getString(R.string.up_edit_dname_hint)
            setSelection(text.length)
        }
        input.setPadding(40, 28, 40, 20)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.up_edit_dname_title))
            .setView(input)
            .setPositiveButton(getString(R.string.common_save)) { _, _ ->
                val newName = input.text.toString().trim()
                // Names shorter than 2 characters after trimming are rejected with a toast. The
                // AlertDialog button still dismisses the dialog, so the user has to reopen it.
                if (newName.length < 2) {
                    Toast.makeText(this, getString(R.string.up_name_too_short), Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // The request sends the viewer's id with the trimmed name; EditDisplayNameCallback
                // receives the response together with the new name.
                RetrofitClient.instance.updateDisplayName(UpdateDisplayNameRequest(currentUserId, newName))
                    .enqueue(EditDisplayNameCallback(this@UserProfileActivity, newName))
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }

    /**
     * Opens the system content picker for any image type; the result comes back to
     * onActivityResult under PICK_COVER_REQUEST.
     */
    private fun pickMyCoverFromGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, PICK_COVER_REQUEST)
    }

    private fun pickMyAvatarFromGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, PICK_AVATAR_REQUEST)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The composer gets the first chance at every result. If it returns true, the avatar and
        // cover branches are skipped.
        super.onActivityResult(requestCode, resultCode, data)
        if (::postComposer.isInitialized && postComposer.handleActivityResult(requestCode, resultCode, data)) return
        if (requestCode == PICK_AVATAR_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            // A result with no content URI is ignored.
            val uri = data.data ?: return
            // After a successful upload the returned URL goes through applyMyAvatarUpdated, which
            // refreshes the drawer, the cache and the whole list.
            AvatarUploadHelper.upload(this, currentUserId, uri) { imageUrl ->
                applyMyAvatarUpdated(imageUrl)
            }
        } else if (requestCode == PICK_COVER_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data ?: return
            // A new cover changes only the header, so only loadProfile runs and the post list is
            // left as it is.
            AvatarUploadHelper.uploadCover(this, currentUserId, uri) {
                loadProfile()
            }
        }
    }

    /**
     * Accepts a new avatar URL, or null after deletion.
     */
    private fun applyMyAvatarUpdated(imageUrl: String?) {
        userProfileImageUrl = imageUrl
        val prefs = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
        // The cache update runs in a coroutine tied to this activity's lifecycle, and any
        // exception it throws is ignored.
        lifecycleScope.launch {
            try {
                CacheManager(this@UserProfileActivity).updateProfileImage(currentUserId, imageUrl)
            } catch (_: Exception) { }
        }
        val name = prefs.getString("DISPLAY_NAME", null)
            ?: prefs.getString("USERNAME", getString(R.string.up_default_user))
            ?: getString(R.string.up_default_user)
        val email = prefs.getString("EMAIL", "")
        updateDrawerHeader(name, email ?: "", imageUrl)
        // A full refresh follows, so the header and the post rows pick up the new avatar.
        offset = 0
        hasMorePosts = true
        loadProfile()
        loadMorePosts()
    }

    /**
     * Always places the header row first, when it exists, followed by one PostItem per loaded post
     * in list order.
     */
    internal fun rebuildList() {
        allItems.clear()
        profileHeader?.let { allItems.add(it) }
        for (post in profilePosts) {
            allItems.add(ProfileItem.PostItem(post))
        }
        // The adapter receives a snapshot copy, so later clears of allItems do not change the list
        // it already holds.
        adapter.submitList(allItems.toList())
    }

    /**
     * Sends both ids so the server can fill viewer-specific fields such as is_following. A network
     * failure does nothing, and the screen keeps whatever it already shows.
     */
    internal fun loadProfile() {
        // Profil ko'ruvchi (viewer) id bilan so'raladi
        RetrofitClient.instance.getPublicProfile(targetUserId, currentUserId).enqueue(object : Callback<PublicProfileResponse> {
            override fun onResponse(call: Call<PublicProfileResponse>, response: Response<PublicProfileResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    val u = response.body()!!.user
                    userProfileImageUrl = u.profile_image_url
                    // Drawer avatar (o‘z profili ochilganda)
                    if (targetUserId == currentUserId) {
                        // On the viewer's own profile, the server's display name and image URL are
                        // stored locally and the drawer header is updated to match.
                        getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE).edit()
                            .putString("DISPLAY_NAME", u.display_name)
                            .putString("PROFILE_IMAGE_URL", u.profile_image_url)
                            .apply()
                        val prefs = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
                        updateDrawerHeader(u.display_name, prefs.getString("EMAIL", "") ?: "", u.profile_image_url)
                    }
                    isFollowing = u.is_following

                    // O'z profilimiz: bio, joylashuv va telefonni mahalliy saqlaymiz
                    if (targetUserId == currentUserId) {
                        // Null bio, location and phone values are stored as empty strings.
                        getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE).edit()
                            .putString("BIO", u.bio ?: "")
                            .putString("LOCATION", u.location ?: "")
                            .putString("PUBLIC_PHONE", u.public_phone ?: "")
                            .apply()
                    }

                    // Rebuilt on every successful load; isMyProfile is fixed here from the id
                    // comparison.
                    profileHeader = ProfileItem.Header(
                        name = u.display_name,
                        username = u.username,
                        profileImageUrl = u.profile_image_url,
                        isFollowing = u.is_following,
                        postsCount = u.posts_count,
                        followersCount = u.followers_count,
                        followingCount = u.following_count,
                        isMyProfile = (targetUserId == currentUserId),
                        coverImageUrl = u.cover_image_url,
                        publicId = u.public_id,
                        showPublicId = u.show_public_id,
                        bio = u.bio,
                        location = u.location,
                        publicPhone = u.public_phone,
                        jobTitle = u.job_title,
                        website = u.website,
                        socialLinks = u.social_links,
                        birthDateDisplay = u.birth_date_display,
                        isVerified = u.is_verified
                    )
                    // Adapter yangi avatar URL bilan qayta yaratiladi
                    adapter = createAdapter()
                    // Attaching a new adapter makes the RecyclerView bind every row again with the
                    // new avatar URL.
                    findViewById<RecyclerView>(R.id.recyclerProfile).adapter = adapter

                    rebuildList()
                } else {
                    // The error body is read once as a string and parsed below.
                    val err = response.errorBody()?.string() ?: ""
                    val msg = try {
                        // Example: an error body of {"detail":"X"} shows X. A JSON body without
                        // detail, or an empty or non-JSON body that throws, shows the generic
                        // failure text.
                        JSONObject(err).optString("detail", getString(R.string.up_profile_load_fail))
                    } catch (_: Exception) {
                        getString(R.string.up_profile_load_fail)
                    }
                    Toast.makeText(this@UserProfileActivity, msg, Toast.LENGTH_SHORT).show()
                    // Any HTTP error response closes the screen after the toast.
                    finish()
                }
            }
            override fun onFailure(call: Call<PublicProfileResponse>, t: Throwable) {}
        })
    }

    internal fun loadMorePosts() {
        // Only one page request runs at a time. A follow-up page asked for while one is in flight
        // returns at once; a refresh replaces the request in flight.
        if (isLoadingPosts && offset > 0) return
        // Past the first page, nothing is sent once the last page was short. A refresh with offset
        // 0 is never blocked here.
        if (offset > 0 && !hasMorePosts) return

        isLoadingPosts = true
        // The generation and the offset are captured now, so the callback can tell whether it is
        // still the newest request and whether it was a refresh.
        val gen = ++postsRequestGen
        val requestOffset = offset

        RetrofitClient.instance.getUserPosts(targetUserId, currentUserId, PAGE_SIZE, offset)
            .enqueue(object : Callback<UserPostsResponse> {
                override fun onResponse(call: Call<UserPostsResponse>, response: Response<UserPostsResponse>) {
                    // A stale response is dropped without touching isLoadingPosts, because the
                    // newer request owns that flag.
                    if (gen != postsRequestGen) return
                    isLoadingPosts = false
                    if (response.isSuccessful && response.body() != null) {
                        val newPosts = response.body()!!.posts
                        // A first-page response replaces the whole list instead of appending to
                        // it.
                        if (requestOffset == 0) {
                            profilePosts.clear()
                            hasMorePosts = true
                        }

                        // 🔥 DUPLICATE PROTECTION:
                        // Agar serverdan bir xil post qayta kelib qolsa,
                        // ularni saralaymiz va faqat yangi postlarnigina qo'shamiz
                        val existingIds = profilePosts.map { it.id }.toHashSet()
                        // HashSet.add returns false for an id already present, so this drops
                        // repeats of posts already loaded as well as repeats within the same page.
                        val uniqueNewPosts = newPosts.filter { p -> existingIds.add(p.id) }
                        profilePosts.addAll(uniqueNewPosts)

                        // 🔥 LOGIC: Agar serverdan kelgan postlar soni (takroriylar chiqarib tashlanmasdan) kamida PAGE_SIZE bo'lsa, keyingi sahifa bor deb hisoblaymiz.
                        offset += newPosts.size
                        // offset advances by the raw page size so the next request continues where
                        // the server's window ended. Example: 15 posts with 2 repeats adds 13
                        // posts, moves offset by 15 and keeps hasMorePosts true; a page of 9 sets
                        // it false.
                        hasMorePosts = newPosts.size >= PAGE_SIZE

                        rebuildList()
                    }
                }
                // On failure the flag is cleared only for the newest request, and the list and
                // offset stay unchanged.
                override fun onFailure(call: Call<UserPostsResponse>, t: Throwable) { if (gen == postsRequestGen) isLoadingPosts = false }
            })
    }

    /**
     * The header's follow state changes only after a successful response; failures are ignored, so
     * the button keeps its old state.
     */
    private fun toggleFollow() {
        if (isFollowing) {
            RetrofitClient.instance.unfollowUser(targetUserId, currentUserId).enqueue(object : Callback<BaseResponse> {
                override fun onResponse(c: Call<BaseResponse>, r: Response<BaseResponse>) {
                    if (r.isSuccessful) { isFollowing = false; profileHeader = profileHeader?.copy(isFollowing = false); rebuildList() }
                }
                override fun onFailure(c: Call<BaseResponse>, t: Throwable) {}
            })
        } else {
            RetrofitClient.instance.followUser(targetUserId, currentUserId).enqueue(object : Callback<BaseResponse> {
                override fun onResponse(c: Call<BaseResponse>, r: Response<BaseResponse>) {
                    if (r.isSuccessful) { isFollowing = true; profileHeader = profileHeader?.copy(isFollowing = true); rebuildList() }
                }
                override fun onFailure(c: Call<BaseResponse>, t: Throwable) {}
            })
        }
    }

    private fun startChat() {
        // Checks only for the -1 default, since onCreate has already rejected other non-positive
        // ids.
        if (targetUserId == -1) { Toast.makeText(this, getString(R.string.common_invalid_uid), Toast.LENGTH_SHORT).show(); return }
        RetrofitClient.instance.startChat(StartChatRequest(currentUserId, targetUserId)).enqueue(object : Callback<StartChatResponse> {
            override fun onResponse(call: Call<StartChatResponse>, response: Response<StartChatResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    val i = Intent(this@UserProfileActivity, ChatActivity::class.java)
                    // The new screen gets the server's conversation id and the other user's id.
                    i.putExtra("CONV_ID", response.body()!!.conversation_id); i.putExtra("OTHER_ID", targetUserId); startActivity(i)
                }
            }
            override fun onFailure(call: Call<StartChatResponse>, t: Throwable) {}
        })
    }

    /**
     * A null emoji sends a plain like; a non-null emoji sends a reaction through the same toggle
     * request.
     */
    private fun toggleLike(post: Post, emoji: String? = null) {
        RetrofitClient.instance.toggleLike(post.id, LikeRequest(currentUserId, post.id, emoji))
            .enqueue(object : Callback<LikeResponse> {
                override fun onResponse(call: Call<LikeResponse>, response: Response<LikeResponse>) {
                    val body = response.body()
                    if (!response.isSuccessful || body == null) return
                    val i = profilePosts.indexOfFirst { it.id == post.id }
                    if (i < 0) return
                    val old = profilePosts[i]
                    val nowLiked = body.is_liked_by_me
                    // While the post is liked, the reaction is the server's value, then the
                    // requested emoji, then a heart; when unliked it is null.
                    val myReaction = if (nowLiked) (body.my_reaction ?: emoji ?: "❤️") else null
                    // Used only if the server leaves out likes_count. Example: count 4 and not
                    // liked before becomes 5; already liked, as when switching emoji, stays 4;
                    // unliked becomes 3, and coerceAtLeast keeps a count of 0 from going to -1.
                    val fallbackCount = if (nowLiked) {
                        if (old.is_liked_by_me == true) (old.likes_count ?: 0) else (old.likes_count ?: 0) + 1
                    } else {
                        (old.likes_count ?: 0) - 1
                    }
                    // Liked state, reaction and summary are taken from this response, and the post
                    // is replaced in place so its list position stays the same.
                    profilePosts[i] = old.copy(
                        likes_count = body.likes_count ?: fallbackCount.coerceAtLeast(0),
                        is_liked_by_me = nowLiked,
                        my_reaction = myReaction,
                        reaction_summary = body.reaction_summary
                    )
                    rebuildList()
                }
                override fun onFailure(call: Call<LikeResponse>, t: Throwable) {}
            })
    }

    private fun blockUser() {
        // Sends a chat-level block for the profile owner; the only feedback is a toast on success.
        RetrofitClient.instance.blockChatUser(targetUserId, currentUserId).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(c: Call<BaseResponse>, r: Response<BaseResponse>) { if (r.isSuccessful) Toast.makeText(this@UserProfileActivity, getString(R.string.up_chat_blocked_ok), Toast.LENGTH_SHORT).show() }
            override fun onFailure(c: Call<BaseResponse>, t: Throwable) {}
        })
    }

    private fun showSupportDialog() {
        SupportBottomSheetHelper.show(
            this, currentUserId, targetUserId,
            toUserName = supportFormDisplayName(), // ochiq bo'lmasa form so'raydi
            refType = "user", refId = targetUserId
        )
    }

    private fun supportFormDisplayName(): String? {
        // The action bar title is passed as the recipient name unless it is blank or equal to the
        // drawer's profile label.
        val t = supportActionBarTitleSafe()
        return if (!t.isNullOrBlank() && t != getString(R.string.drawer_profile)) t else null
    }

    private fun supportActionBarTitleSafe(): String? {
        // Any exception while reading the title gives null, the same as having no title.
        return try {
            supportActionBar?.title?.toString()
        } catch (_: Exception) {
            null
        }
    }

    private fun showEditPostDialog(post: Post) {
        // Applies the edit result returned by the helper to the matching loaded post; nothing
        // changes if that post is no longer in the list.
        PostEditDialogHelper.show(this, currentUserId, post) { res ->
            val idx = profilePosts.indexOfFirst { it.id == post.id }
            if (idx >= 0) {
                val p = profilePosts[idx]
                profilePosts[idx] = p.copy(
                    content = res.content,
                    image_url = if (res.mediaRemoved) null else p.image_url,
                    video_url = if (res.mediaRemoved) null else p.video_url,
                    category_id = res.categoryId,
                    category_name = res.categoryName,
                    country = res.country,
                    city = res.city,
                    district = res.district,
                    comment_privacy = res.commentPrivacy
                )
                rebuildList()
            }
        }
    }

    private fun confirmDeletePost(post: Post) {
        // A non-null shared_post_id marks a repost. That only changes the dialog wording; the same
        // deletePost request is sent in both cases.
        val isRepost = post.shared_post_id != null
        AlertDialog.Builder(this)
            .setTitle(getString(if (isRepost) R.string.post_unshare_title else R.string.post_del_title))
            .setMessage(getString(if (isRepost) R.string.post_unshare_msg else R.string.post_del_msg))
            .setPositiveButton(getString(if (isRepost) R.string.common_remove else R.string.common_delete)) { _, _ ->
                RetrofitClient.instance.deletePost(post.id, currentUserId)
                    .enqueue(ConfirmDeletePostCallback(this@UserProfileActivity, isRepost, post))
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }

    private fun confirmGlobalBlockUser() {
        // Shu foydalanuvchi profili sarlavhasidan ismni olamiz
        val targetName = profileHeader?.name ?: getString(R.string.up_this_user)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.post_block_title, targetName))
            .setMessage(getString(R.string.post_block_msg))
            .setPositiveButton(getString(R.string.post_block)) { _, _ ->
                RetrofitClient.instance.blockUserGlobal(targetUserId, currentUserId)
                    .enqueue(ConfirmGlobalBlockUserCallback(this@UserProfileActivity, targetName))
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }

    // ─── 🚩 User-level reports ────────────────────────────────────────────

    private fun showReportUserDialog() {
        // The label text itself, in the current UI language, is sent to the server as the reason.
        val reasons = arrayOf(
            getString(R.string.up_report_u1),
            getString(R.string.up_report_u2),
            getString(R.string.up_report_u3),
            getString(R.string.up_report_u4),
            getString(R.string.post_report_reason_5)
        )
        // Starts at 0 to match the first radio button, which is preselected.
        var selectedIndex = 0
        val group = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 8)
        }
        val radioGroup = RadioGroup(this)
        reasons.forEachIndexed { i, label ->
            val rb = RadioButton(this).apply {
                // Each button needs a distinct id, because the change listener maps the checked id
                // back to its position.
                id = View.generateViewId()
                text = label
                isChecked = (i == 0)
            }
            radioGroup.addView(rb)
        }
        // Finds the checked button's child position and stores it as the reason index.
        radioGroup.setOnCheckedChangeListener { g, id ->
            for (i in 0 until g.childCount) {
                if (g.getChildAt(i).id == id) { selectedIndex = i; break }
            }
        }
        val etDetails = EditText(this).apply {
            hint = getString(R.string.post_report_details_hint)
            minLines = 2
            maxLines = 4
            setPadding(16, 16, 16, 16)
        }
        group.addView(radioGroup)
        group.addView(etDetails)

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.up_report_user_title))
            .setMessage(getString(R.string.up_report_user_msg))
            .setView(group)
            .setPositiveButton(getString(R.string.post_report_send_btn)) { _, _ ->
                val selected = reasons[selectedIndex]
                // A blank details field is sent as null.
                val details = etDetails.text.toString().trim().takeIf { it.isNotEmpty() }
                RetrofitClient.instance.reportUserProfile(
                    targetUserId,
                    ReportUserRequest(currentUserId, selected, details)
                ).enqueue(ReportUserCallback(this))
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }

    private fun showReportPostDialog(post: Post) {
        // Same pattern as the user report dialog, with post reasons; the fifth reason string is
        // shared by both dialogs.
        val reasons = arrayOf(
            getString(R.string.post_report_reason_1),
            getString(R.string.post_report_reason_2),
            getString(R.string.post_report_reason_3),
            getString(R.string.post_report_reason_4),
            getString(R.string.post_report_reason_5)
        )
        var selectedIndex = 0

        // Dialog ichiga maxsus layout yasalmoqda (Radio buttons va Edittext sig'ishi uchun)
        val group = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 8)
        }

        val radioGroup = RadioGroup(this)
        reasons.forEachIndexed { i, label ->
            val rb = RadioButton(this).apply {
                id = View.generateViewId()
                text = label
                isChecked = (i == 0)
            }
            radioGroup.addView(rb)
        }
        // Converts the checked radio id back to its position among the children.
        radioGroup.setOnCheckedChangeListener { g, id ->
            for (i in 0 until g.childCount) {
                if (g.getChildAt(i).id == id) {
                    selectedIndex = i
                    break
                }
            }
        }

        val etDetails = EditText(this).apply {
            hint = getString(R.string.post_report_details_hint)
            minLines = 2
            maxLines = 4
            setPadding(16, 16, 16, 16)
        }

        group.addView(radioGroup)
        group.addView(etDetails)

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.post_report_title))
            .setView(group)
            .setPositiveButton(getString(R.string.post_report_send_btn)) { _, _ ->
                val selected = reasons[selectedIndex]
                val details = etDetails.text.toString().trim().takeIf { it.isNotEmpty() }
                // Sends the report with the viewer's id, the selected label and the optional
                // details.
                RetrofitClient.instance.reportPost(post.id, ReportRequest(currentUserId, selected, details))
                    .enqueue(ReportPostCallback(this, post))
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }

    private fun setupBottomNavigation() {
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNav)
        // Badges are loaded only for logged-in users, using the USER_ID read from preferences.
        if (!isGuestMode) {
            BottomNavBadgeHelper.refreshBadges(
                bottomNav,
                getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE).getInt("USER_ID", -1)
            )
            bottomNav.menu.findItem(R.id.nav_profile)?.isChecked = true
        }
        // Each branch returns whether the tapped tab should appear selected. A guest tapping
        // notifications, messages or profile gets an auth prompt, and false keeps the tab
        // selection where it was.
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> {
                    val homeIntent = Intent(this, HomeActivity::class.java).apply {
                        if (isGuestMode) putExtra("EXTRA_GUEST_MODE", true)
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    }
                    startActivity(homeIntent)
                    // Home and search replace this screen instead of stacking on top of it.
                    finish()
                    true
                }
                R.id.nav_search -> {
                    val i = Intent(this, SearchActivity::class.java)
                    if (isGuestMode) i.putExtra("EXTRA_GUEST_MODE", true)
                    startActivity(i)
                    finish(); true
                }
                R.id.nav_notifications -> {
                    if (isGuestMode) GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_notifs)) else {
                        startActivity(Intent(this, NotificationsActivity::class.java)); finish()
                    }
                    !isGuestMode
                }
                R.id.nav_messages -> {
                    if (isGuestMode) GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_chat)) else {
                        startActivity(Intent(this, ChatListActivity::class.java)); finish()
                    }
                    !isGuestMode
                }
                R.id.nav_profile -> {
                    if (isGuestMode) GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_profile))
                    !isGuestMode
                }
                else -> false
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back closes an open drawer first, and only leaves the screen when the drawer is already
        // closed.
        if (::drawerLayout.isInitialized && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    private fun showProfileMoreMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        // The menu uses item ids 1 to 4 on the viewer's own profile and 10 to 13 on other
        // profiles. Guests on another profile see only the copy-username item.
        if (targetUserId == currentUserId) {
            // O'zimizning profilimiz uchun: To'liq Sozlamalar menyusi
            popup.menu.add(0, 1, 0, getString(R.string.up_menu_edit_profile))
            popup.menu.add(0, 2, 1, getString(R.string.up_menu_privacy))
            popup.menu.add(0, 3, 2, getString(R.string.up_menu_settings))
            popup.menu.add(0, 4, 3, getString(R.string.up_menu_copy_uname))
        } else {
            // Boshqa foydalanuvchi profili uchun
            popup.menu.add(0, 10, 0, getString(R.string.up_menu_copy_uname))
            if (!isGuestMode) {
                popup.menu.add(0, 11, 1, getString(R.string.up_menu_block_chat))
                popup.menu.add(0, 12, 2, getString(R.string.up_menu_report_user))
                popup.menu.add(0, 13, 3, getString(R.string.up_menu_block_user))
            }
        }

        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> startActivity(Intent(this, EditProfileActivity::class.java))
                2 -> startActivity(Intent(this, PrivacyActivity::class.java))
                3 -> startActivity(Intent(this, SettingsActivity::class.java))
                // Both copy items copy the username with an @ prefix; a blank or not-yet-loaded
                // username does nothing.
                10, 4 -> {
                    val uname = profileHeader?.username ?: ""
                    if (uname.isNotBlank()) {
                        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                        cm.setPrimaryClip(android.content.ClipData.newPlainText("username", "@$uname"))
                        Toast.makeText(this, getString(R.string.up_copied_uname, uname), Toast.LENGTH_SHORT).show()
                    }
                }
                // Quyidagilar avtorizatsiyani talab qiladi
                11 -> { if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_feature))) blockUser() }
                // The auth check is repeated here even though these items are only added for
                // non-guests.
                12 -> { if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_report))) showReportUserDialog() }
                13 -> { if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_block))) confirmGlobalBlockUser() }
            }
            // Returns true for every item, so each tap counts as handled.
            true
        }
        popup.show()
    }

    private fun togglePinPost(post: Post) {
        // A pinned post is unpinned by sending null; any other post is sent as the new pinned post
        // id.
        val newPinId = if (post.is_pinned) null else post.id
        RetrofitClient.instance.setPinnedPost(PinnedPostRequest(currentUserId, newPinId)).enqueue(PinPostCallback(newPinId, this@UserProfileActivity))
    }

    private fun toggleMutePost(post: Post) {
        // The first request asks whether the post is currently muted; MutePostCallback receives
        // the post and this activity to handle the answer.
        RetrofitClient.instance.isPostMuted(post.id, currentUserId).enqueue(
            MutePostCallback(post, this@UserProfileActivity)
        )
    }
}
