/*
 * Drives the home screen: onCreate reads the stored session, builds the toolbar, drawer and bottom
 * navigation, and creates a PostsAdapter whose callbacks send every row action back into this
 * activity. It then shows the cached first page and calls refreshAll, which loads posts, stories
 * and the wallet through RetrofitClient. The posts list is owned here and shared with the adapter:
 * each change edits the list in place and then calls adapter.updatePosts, and a successful first
 * page also rewrites the OfflineStore cache. Paging fields let only one page request run at a
 * time, and a reset cancels the request in flight. Story paging lives in StorySessionStore, so the
 * row is rebuilt from that store when the story viewer returns. Feed failures mark
 * ServerConnectionWatcher offline, and its reconnect callback replays the OfflineStore queue and
 * reloads the first page.
 */
package com.alvitra.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import de.hdodenhof.circleimageview.CircleImageView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The home feed: paged posts with sort and category filters, the stories row and the composer
 * (both inside PostsAdapter's composer row), the drawer, the toolbar notifications badge and the
 * bottom navigation. Guests (user id 0) browse the same feed; every write action asks them to sign
 * in first. When the server cannot be reached, the cached first page is shown under an offline
 * banner, and queued actions are replayed once ServerConnectionWatcher sees the server again.
 */
class HomeActivity : SelaBaseActivity() {

    companion object {
        /**
         * Posts asked for per page. A page shorter than this ends paging: 15 posts returned allow
         * another request, while 14 set hasMorePosts to false.
         */
        private const val PAGE_SIZE = 15
        /**
         * Story groups asked for per stories page. The offset of the next page comes from the
         * server's next_offset, not from this count.
         */
        private const val STORIES_PAGE_SIZE = 6
        /**
         * Request codes: the avatar pick, story viewer and story creation results are dispatched
         * on them in onActivityResult, after the composer helper has had its turn.
         * REQ_NOTIF_PERMISSION tags the notification permission request.
         */
        private const val REQ_PICK_AVATAR = 5003
        private const val REQ_STORY_VIEWER = 5004
        private const val REQ_CREATE_STORY = 5005
        private const val REQ_NOTIF_PERMISSION = 5006

        /**
         * Renders the post composer's category grid (run through CategoryGridRenderer): one chip per
         * top-level category in the server's column count. selectedCategory holds the chosen category id; a tap
         * selects a chip, and a second tap on it clears the choice. chosenLabel shows the choice,
         * clearButton is visible only while a category is chosen.
         */
        fun renderCategoryGrid(layout: GridLayout, activity: AppCompatActivity, chosenLabel: TextView, clearButton: TextView, selectedCategory: Ref.ObjectRef<*>): Any? {
            // Generic erasure means this cast is not checked at runtime. The ref must hold an Int
            // category id or null, since chip taps write Int values or null into it.
            @Suppress("UNCHECKED_CAST")
            val selected = selectedCategory as Ref.ObjectRef<Int?>
            // Only top-level categories (parent_id null) become chips. They come from
            // ProfilePostComposerHelper's shared list, not from this activity's feedCategories.
            val cats = ProfilePostComposerHelper.categories.filter { it.parent_id == null }
            // The old chips are dropped first, so every call, including the one after a tap,
            // rebuilds the whole grid from the current selection.
            layout.removeAllViews()
            // The server's column count is clamped to 1..6. For example, 0 gives one column and 8
            // gives six.
            layout.columnCount = ProfilePostComposerHelper.categoryColumns.coerceIn(1, 6)
            // A selected id that matches no top-level category gives null. The label then falls
            // back to the prompt text and the clear button hides.
            val chosen = cats.firstOrNull { it.id == selected.element }
            // Icon and name are joined with a space and trimmed, so a category without an icon
            // shows only its name, with no leading space.
            chosenLabel.text = chosen?.let { "${it.icon?.trim().orEmpty()} ${it.name}".trim() }
                ?: activity.getString(R.string.composer_choose_cat_opt)
            clearButton.visibility = if (chosen != null) View.VISIBLE else View.GONE
            cats.forEach { cat ->
                val isSelected = cat.id == selected.element
                val icon = cat.icon?.trim().orEmpty()
                val chip = TextView(activity)
                // The icon is drawn a little smaller than the name, as in the edit dialog.
                chip.text = if (icon.isNotEmpty()) {
                    SpannableString("$icon ${cat.name}").apply {
                        // The span covers only the icon's characters, from 0 up to icon.length,
                        // and leaves the name at full size.
                        setSpan(RelativeSizeSpan(0.85f), 0, icon.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                } else cat.name
                chip.textSize = 12.5f
                chip.gravity = Gravity.CENTER
                chip.maxLines = 1
                chip.ellipsize = TextUtils.TruncateAt.END
                // setPadding and setMargins take raw pixels, while textSize above is in sp.
                chip.setPadding(12, 14, 12, 14)
                // isSelected chooses between two palettes for text, fill and stroke: one for the
                // chosen chip and one for all the others.
                chip.setTextColor(if (isSelected) 0xFFFFFFFF.toInt() else 0xFF1F2937.toInt())
                chip.background = GradientDrawable().apply {
                    setColor(if (isSelected) 0xFF2563EB.toInt() else 0xFFF3F4F6.toInt())
                    setStroke(2, if (isSelected) 0xFF2563EB.toInt() else 0xFFE5E7EB.toInt())
                    cornerRadius = 26f
                }
                val lp = GridLayout.LayoutParams()
                // Width 0 together with the weighted column spec (weight 1f) makes GridLayout
                // share the row width evenly between the columns, instead of sizing each chip to
                // its text.
                lp.width = 0
                lp.height = GridLayout.LayoutParams.WRAP_CONTENT
                lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                lp.setMargins(5, 5, 5, 5)
                chip.layoutParams = lp
                chip.setOnClickListener {
                    // isSelected was taken when this chip was built. It stays correct because
                    // every tap rebuilds the grid. Tapping the chosen chip clears the choice, and
                    // tapping any other chip selects it.
                    selected.element = if (isSelected) null else cat.id
                    // The grid is re-rendered through CategoryGridRenderer with the same views and
                    // ref, so the label, the clear button and the chip colours follow the new
                    // selection.
                    CategoryGridRenderer(layout, activity, chosenLabel, clearButton, selectedCategory).invoke()
                }
                layout.addView(chip)
            }
            // The result carries no data: the function always returns Unit.
            return Unit
        }
    }

    /**
     * Set in onCreate from GuestAuthHelper. It gates stories, the wallet, sockets, the drawer and
     * every write action. onResume recreates the activity once the stored session is no longer a
     * guest one.
     */
    private var isGuestMode = false
    /**
     * Holds -1 only until onCreate sets it; after that it is the id from GuestAuthHelper. Guests
     * have 0, so the refreshes guarded by currentUserId <= 0 skip them.
     */
    internal var currentUserId: Int = -1
    /**
     * Passed to the adapter for the composer row. It is replaced with display_name once
     * loadCurrentUserProfile succeeds.
     */
    private var currentUsername = ""
    /**
     * Can be null. The adapter, StorySessionStore and the avatar upload all take their copy from
     * here or update it.
     */
    private var profileImageUrl: String? = null

    /**
     * Handed to PostsAdapter at creation. Every feed change in this file edits this list and then
     * calls adapter.updatePosts(posts).
     */
    internal val posts = mutableListOf<Post>()
    /**
     * Assigned in onCreate after composer is created. The composer's onQueued lambda reads it,
     * which only works because that lambda runs later, on a queued post.
     */
    internal lateinit var adapter: PostsAdapter

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var bottomNav: BottomNavigationView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var recycler: RecyclerView
    private lateinit var cardAdminChatBanner: View
    private lateinit var tvAdminChatUnreadBadge: TextView
    /**
     * Created in onCreate and observed by the lifecycle. Feed results call markOnline and
     * markOffline on it, and its callback replays the offline queue.
     */
    private lateinit var connectionWatcher: ServerConnectionWatcher
    /**
     * Stays null when the toolbar's notifications item has no badge view; the badge callback then
     * returns without doing anything.
     */
    private var tvNotifBadge: TextView? = null

    // Paging: offset counts server rows already returned, as on the profile screen.
    private var offset = 0
    /**
     * Set to false when a page returns fewer than PAGE_SIZE posts. Only a successful reset can set
     * it to true again.
     */
    private var hasMorePosts = true
    /**
     * True from the start of a page request until finishLoading. The scroll listener and loadPosts
     * both check it, so only one page request runs at a time.
     */
    private var isLoadingPosts = false
    /**
     * The page call in flight, kept so that a reset can cancel it.
     */
    private var postsCall: Call<PostsResponse>? = null
    /**
     * Sort key sent with every page request. onFeedFilterChanged replaces it and reloads from
     * offset 0.
     */
    private var feedSort = "newest"
    /**
     * Category filter sent with every page request; null asks for all categories.
     */
    private var feedCategoryId: Int? = null

    /**
     * Filled by loadCategories. It feeds the edit dialog and the icon lookup after an edit, and
     * stays empty until that call succeeds.
     */
    private var feedCategories: List<CategoryItem> = emptyList()
    /**
     * Column count for the edit dialog's category grid. It stays 3 until the server sends its own
     * value.
     */
    private var categoryColumns = 3
    /**
     * Gets the first look at every activity result, ahead of this screen's own request codes.
     */
    private lateinit var composer: ProfilePostComposerHelper

    // Interaction counted for the guest human check.
    private val openedAt = SystemClock.elapsedRealtime()
    /**
     * Touch-downs, scroll events and scrolled pixels. Together with the dwell time since openedAt,
     * they are handed to GuestAuthHelper.reportHumanGuestIfReady.
     */
    private var touchCount = 0
    private var scrollSteps = 0
    private var scrollPx = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any RetrofitClient.instance call; the first of those comes later in this
        // method, through refreshAll.
        RetrofitClient.init(applicationContext)

        // The display cutout mode exists only from API 28. Short-edges lets the window draw into
        // the cutout band, and the inset listener below pads for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // With this the window no longer pads for the system bars, so the insets listener has to
        // supply that padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.WHITE
        WindowInsetsControllerCompat(window, window.decorView).apply {
            // Dark status and navigation bar icons, drawn over the transparent status bar and the
            // white navigation bar.
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }

        setContentView(R.layout.activity_home)

        // Same prefs file that updateDrawerHeader and loadCurrentUserProfile use and that logout
        // clears.
        val prefs = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
        // Guests come through GuestAuthHelper.enterGuestHome (EXTRA_GUEST_MODE); the stored
        // session is what decides, so a later sign-in is noticed in onResume.
        isGuestMode = GuestAuthHelper.isGuest(this)
        // Guests resolve to id 0. The id feeds the composer, the adapter and every request below.
        currentUserId = GuestAuthHelper.resolveUserId(this)
        // Display name first, then username, then an empty string. The inner ?: "" covers a null
        // result from getString.
        currentUsername = prefs.getString("DISPLAY_NAME", null) ?: prefs.getString("USERNAME", "") ?: ""
        profileImageUrl = prefs.getString("PROFILE_IMAGE_URL", null)

        drawerLayout = findViewById(R.id.drawerLayout)
        navigationView = findViewById(R.id.navigationView)
        bottomNav = findViewById(R.id.bottomNav)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        recycler = findViewById(R.id.recyclerPosts)
        cardAdminChatBanner = findViewById(R.id.cardAdminChatBanner)
        tvAdminChatUnreadBadge = findViewById(R.id.tvAdminChatUnreadBadge)
        val statusBarSpacer = findViewById<View>(R.id.statusBarSpacer)

        // Insets arrive on the drawer layout. The top inset sizes the status bar spacer, the
        // bottom inset pads the bottom navigation, and the navigation drawer is padded with both.
        ViewCompat.setOnApplyWindowInsetsListener(drawerLayout) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            statusBarSpacer.layoutParams = statusBarSpacer.layoutParams.apply { height = systemBars.top }
            bottomNav.setPadding(0, 0, 0, systemBars.bottom)
            navigationView.setPadding(0, systemBars.top, 0, systemBars.bottom)
            // The insets are returned unconsumed, so child views can still read them.
            insets
        }

        // All three setup steps read isGuestMode, which has to be set before this point.
        setupToolbar()
        setupDrawer(prefs)
        setupBottomNavigation()

        // The reconnect callback replays queued actions and then reloads the first page.
        connectionWatcher = ServerConnectionWatcher(this, lifecycleScope) { syncPendingAndReload() }
        lifecycle.addObserver(connectionWatcher)

        // onQueued runs when the composer queues a post offline: the watcher goes offline and the
        // banner shows the pending text. The trailing lambda reloads the feed from the first page.
        composer = ProfilePostComposerHelper(this, currentUserId, onQueued = {
            connectionWatcher.markOffline()
            adapter.setOfflineBanner(offlineBannerText())
        }) { loadPosts(reset = true) }
        // Must exist before the scroll listener and before the cached feed is shown, since both
        // use it.
        adapter = createAdapter()
        val layoutManager = LinearLayoutManager(this)
        recycler.layoutManager = layoutManager
        recycler.adapter = adapter
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only real movement counts towards the guest check; dy of 0 is ignored.
                if (dy != 0) {
                    scrollSteps++
                    scrollPx += Math.abs(dy)
                    // A guest re-reports the counters on each scroll, and GuestAuthHelper decides
                    // when they are enough.
                    if (isGuestMode) reportHumanGuest()
                }
                // Only a real downward scroll near the end asks for the next page.
                if (dy > 0 && !isLoadingPosts && hasMorePosts) {
                    // itemCount counts every adapter row, not just posts. With 20 rows, the next
                    // page is asked for once row 16 or a later one is the last visible row.
                    if (layoutManager.findLastVisibleItemPosition() >= layoutManager.itemCount - 4) loadPosts(reset = false)
                }
            }
        })
        // A pull reloads posts for everyone, and stories and the wallet for signed-in users.
        swipeRefresh.setOnRefreshListener { refreshAll() }
        cardAdminChatBanner.setOnClickListener { startActivity(Intent(this, AdminMessagesActivity::class.java)) }

        // The cached first page shows at once; the network load below replaces it.
        OfflineStore.getCachedFeed(this, currentUserId).takeIf { it.isNotEmpty() }?.let {
            // Added into the shared list so that the network reset can replace it later.
            posts.addAll(it)
            adapter.updatePosts(posts)
        }
        refreshAll()
        // Loaded for guests too, because the feed filter row needs the categories.
        loadCategories()

        if (!isGuestMode) {
            // The socket, the call service, background notification checks, the permission prompt
            // and the profile refresh run only for signed-in users.
            SelaWebSocketManager.connect(currentUserId)
            SelaCallService.start(this)
            NotificationHelper.scheduleBackgroundChecks(this)
            NotificationHelper.initLastNotifBaselineIfNeeded(this, currentUserId)
            requestNotificationPermissionIfNeeded()
            loadCurrentUserProfile()
        }
        // Runs for guests and signed-in users alike.
        UpdateManager.checkForUpdates(this)
        // Launch extras are handled after the feed has started loading.
        handleLaunchExtras(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent comes first, so later reads of intent see the new one.
        setIntent(intent)
        handleLaunchExtras(intent)
    }

    /** A deep-linked post opens its details; a tapped system notification opens its target. */
    private fun handleLaunchExtras(intent: Intent?) {
        // A null intent or a missing extra both give -1, and then no post is opened.
        val openPostId = intent?.getIntExtra("OPEN_POST_ID", -1) ?: -1
        if (openPostId > 0) {
            // Consumed so that recreate() or a later onNewIntent does not open it again.
            intent?.removeExtra("OPEN_POST_ID")
            startActivity(Intent(this, PostDetailsActivity::class.java).apply {
                putExtra("POST_ID", openPostId)
                putExtra("POST_OWNER_ID", -1)
            })
        }
        // Runs for every intent, including one that also carried a post id.
        NotificationHelper.handleNotificationNavigation(this, intent)
    }

    override fun onResume() {
        super.onResume()
        // A guest who signed in on another screen gets the signed-in home.
        if (isGuestMode) {
            // recreate runs onCreate again, so the new session is read. Guests return here and
            // skip every badge and header refresh.
            if (!GuestAuthHelper.isGuest(this)) recreate()
            return
        }
        // Home is marked as the selected tab each time this screen comes back.
        bottomNav.menu.findItem(R.id.nav_home)?.isChecked = true
        // The nav badges, the toolbar notification badge and the admin-chat count are refreshed on
        // every resume, not only on start.
        BottomNavBadgeHelper.refreshBadges(bottomNav, currentUserId)
        refreshNotificationsBadge()
        refreshAdminChat()
        val prefs = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
        // Reloads the name, email and avatar from prefs, which other screens may have changed in
        // the meantime.
        updateDrawerHeader(prefs)
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen reports the counters gathered so far.
        if (isGuestMode) reportHumanGuest()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN counts, so a whole gesture adds one, and extra fingers
        // (ACTION_POINTER_DOWN) add nothing.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) touchCount++
        return super.dispatchTouchEvent(ev)
    }

    private fun reportHumanGuest() {
        // Milliseconds since this activity object was built, when openedAt was read.
        val dwellMs = (SystemClock.elapsedRealtime() - openedAt).toInt()
        GuestAuthHelper.reportHumanGuestIfReady(this, dwellMs, touchCount, scrollSteps, scrollPx)
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions and already
        // granted permission skip the prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF_PERMISSION)
        }
    }

    // ─── Chrome: toolbar, drawer, bottom navigation ────────────────────────────

    private fun setupToolbar() {
        // The toolbar is found by its tag inside the drawer layout, not by id.
        val toolbar = drawerLayout.findViewWithTag<Toolbar>("homeToolbar")
        // Guests get no menu icon, which matches their locked drawer.
        if (!isGuestMode) {
            toolbar.setNavigationIcon(R.drawable.ic_menu)
            toolbar.setNavigationOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }
        }
        toolbar.inflateMenu(R.menu.toolbar_menu)
        val notifItem = toolbar.menu.findItem(R.id.nav_notifications)
        // When a menu item has a custom action view, taps go to that view and not to the menu item
        // listener, so both get a handler.
        tvNotifBadge = notifItem?.actionView?.findViewById(R.id.badgeText)
        notifItem?.actionView?.setOnClickListener { openNotifications() }
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.nav_notifications) { openNotifications(); true } else false
        }
    }

    private fun openNotifications() {
        // The screen opens only when requireAuth returns true; for a guest, the sign-in prompt
        // shows instead.
        if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_notifs))) {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }
    }

    private fun refreshNotificationsBadge() {
        // Guests (id 0) have no notifications to count.
        if (currentUserId <= 0) return
        RetrofitClient.instance.getUnreadNotificationsCount(currentUserId).enqueue(object : Callback<UnreadCountResponse> {
            override fun onResponse(call: Call<UnreadCountResponse>, response: Response<UnreadCountResponse>) {
                val badge = tvNotifBadge ?: return
                // A missing body counts as 0, which hides the badge.
                val cnt = response.body()?.unread_count ?: 0
                // Counts above 99 are capped in the text: 7 shows "7", and 150 shows "99+".
                badge.text = if (cnt > 99) "99+" else cnt.toString()
                // The badge switch in the notification settings hides it, as on the bottom nav.
                badge.visibility = if (cnt > 0 && NotificationPrefsHelper.isBadgeEnabled(this@HomeActivity)) View.VISIBLE else View.GONE
            }
            // A failure leaves the badge as it was.
            override fun onFailure(call: Call<UnreadCountResponse>, t: Throwable) {}
        })
    }

    private fun setupDrawer(prefs: SharedPreferences) {
        // Guests have no account menu: the drawer stays shut.
        if (isGuestMode) {
            // Locked closed, so a swipe cannot open it, and guests have no menu icon to open it
            // either.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            return
        }
        updateDrawerHeader(prefs)
        navigationView.getHeaderView(0).findViewById<CircleImageView>(R.id.navHeaderImage).setOnClickListener {
            if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_avatar))) {
                startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }, REQ_PICK_AVATAR)
            }
        }
        // Each item closes the drawer before acting, so the drawer is shut when the user comes
        // back.
        navigationView.setNavigationItemSelectedListener { item ->
            drawerLayout.closeDrawer(GravityCompat.START)
            when (item.itemId) {
                // Home only scrolls the feed back to the top.
                R.id.nav_home -> recycler.smoothScrollToPosition(0)
                R.id.nav_profile -> startActivity(Intent(this, UserProfileActivity::class.java).putExtra("USER_ID", currentUserId))
                R.id.nav_wallet -> startActivity(Intent(this, WalletActivity::class.java))
                R.id.nav_my_following -> startActivity(Intent(this, MyFollowingActivity::class.java))
                R.id.nav_privacy -> startActivity(Intent(this, PrivacyActivity::class.java))
                R.id.nav_blocked_users -> startActivity(Intent(this, BlockedUsersActivity::class.java))
                R.id.nav_settings -> startActivity(Intent(this, SettingsActivity::class.java))
                R.id.nav_language -> LocaleHelper.showLanguagePickerDialog(this)
                R.id.nav_admin_chat -> startActivity(Intent(this, AdminMessagesActivity::class.java))
                R.id.nav_messages -> startActivity(Intent(this, ChatListActivity::class.java))
                R.id.nav_live -> startActivity(Intent(this, LiveRoomsActivity::class.java))
                R.id.nav_logout -> logout()
            }
            // Returning true marks the item as handled.
            true
        }
    }

    private fun updateDrawerHeader(prefs: SharedPreferences) {
        // The guest drawer is locked and is never filled.
        if (isGuestMode) return
        val header = navigationView.getHeaderView(0)
        // Shows the display name, then the username, then the default user text.
        header.findViewById<TextView>(R.id.navHeaderName).text = prefs.getString("DISPLAY_NAME", null)
            ?: prefs.getString("USERNAME", getString(R.string.up_default_user)) ?: getString(R.string.up_default_user)
        header.findViewById<TextView>(R.id.navHeaderEmail).text = prefs.getString("EMAIL", "") ?: ""
        val img = header.findViewById<CircleImageView>(R.id.navHeaderImage)
        val url = prefs.getString("PROFILE_IMAGE_URL", null)
        if (!url.isNullOrEmpty()) {
            // The stored URL goes through OfflineStore.resolveUrl before Glide loads it. The
            // placeholder shows until the image arrives.
            Glide.with(this).load(OfflineStore.resolveUrl(url)).placeholder(android.R.drawable.ic_menu_myplaces).into(img)
        } else {
            // Clearing cancels any earlier Glide load into this view, so an old avatar cannot
            // replace the default icon later.
            Glide.with(this).clear(img)
            img.setImageResource(android.R.drawable.ic_menu_myplaces)
        }
    }

    /** The admin-chat banner and the drawer item both carry the unread count. */
    private fun refreshAdminChat() {
        // Guests (id 0) skip this call.
        if (currentUserId <= 0) return
        RetrofitClient.instance.getAdminChatUnreadCount(currentUserId).enqueue(object : Callback<AdminChatUnreadResponse> {
            override fun onResponse(call: Call<AdminChatUnreadResponse>, response: Response<AdminChatUnreadResponse>) {
                val cnt = response.body()?.unread_count ?: 0
                // The banner shows only when the count is above 0. The badge text is set in every
                // case.
                cardAdminChatBanner.visibility = if (cnt > 0) View.VISIBLE else View.GONE
                tvAdminChatUnreadBadge.text = getString(R.string.drawer_admin_chat_cnt, cnt)
                // The drawer item's title switches between the counted form and the plain form.
                navigationView.menu.findItem(R.id.nav_admin_chat)?.title =
                    if (cnt > 0) getString(R.string.drawer_admin_chat_cnt, cnt) else getString(R.string.drawer_admin_chat)
            }
            override fun onFailure(call: Call<AdminChatUnreadResponse>, t: Throwable) {}
        })
    }

    private fun setupBottomNavigation() {
        bottomNav.menu.findItem(R.id.nav_home)?.isChecked = true
        // Like the other tab screens, a tab switch finishes this one; guests get the sign-in
        // prompt for the signed-in tabs and the selection stays on home.
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                // Home only scrolls to the top; returning true keeps home selected.
                R.id.nav_home -> { recycler.smoothScrollToPosition(0); true }
                R.id.nav_search -> {
                    val i = Intent(this, SearchActivity::class.java)
                    // Guests may search; the extra carries guest mode to the search screen.
                    if (isGuestMode) i.putExtra(GuestAuthHelper.EXTRA_GUEST_MODE, true)
                    // finish() is called so tab screens do not pile up on the back stack.
                    startActivity(i); finish(); true
                }
                R.id.nav_notifications -> {
                    if (isGuestMode) GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_notifs)) else {
                        startActivity(Intent(this, NotificationsActivity::class.java)); finish()
                    }
                    // Returning false for a guest leaves home selected after the sign-in prompt.
                    !isGuestMode
                }
                R.id.nav_messages -> {
                    if (isGuestMode) GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_chat)) else {
                        startActivity(Intent(this, ChatListActivity::class.java)); finish()
                    }
                    !isGuestMode
                }
                R.id.nav_profile -> {
                    if (isGuestMode) GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_profile)) else {
                        startActivity(Intent(this, UserProfileActivity::class.java).apply {
                            putExtra("USER_ID", currentUserId)
                            putExtra("FROM_BOTTOM_NAV", true)
                        })
                        finish()
                    }
                    !isGuestMode
                }
                else -> false
            }
        }
    }

    private fun logout() {
        val prefs = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
        // The call service, the socket and the background checks stop before the session is
        // cleared.
        SelaCallService.stop(this)
        SelaWebSocketManager.disconnect()
        NotificationHelper.cancelBackgroundChecks(this)
        // Clears the whole SelaPrefs file, including the user id and the profile fields the drawer
        // reads.
        prefs.edit().clear().apply()
        LocaleHelper.onLogoutReset(this)
        val i = Intent(this, MainActivity::class.java).apply {
            putExtra(GuestAuthHelper.EXTRA_FORCE_AUTH_SCREEN, true)
            // NEW_TASK together with CLEAR_TASK removes every activity of the task before
            // MainActivity starts, so back cannot return to the signed-in screens.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(i)
        finish()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // An open drawer takes the back press before the activity does.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    // ─── Feed ──────────────────────────────────────────────────────────────────

    private fun createAdapter(): PostsAdapter = PostsAdapter(
        posts = posts,
        currentUserId = currentUserId,
        currentUsername = currentUsername,
        onLikeClick = { post ->
            if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_like))) toggleLike(post)
        },
        onCommentClick = { post ->
            CommentsBottomSheetHelper.show(this, post, currentUserId) { newCount ->
                val i = posts.indexOfFirst { it.id == post.id }
                // The row changes only when the sheet reports a different count. A missing
                // comments_count counts as 0.
                if (i >= 0 && (posts[i].comments_count ?: 0) != newCount) {
                    // The post is replaced by a copy with the new count, so the adapter sees a
                    // changed item.
                    posts[i] = posts[i].copy(comments_count = newCount)
                    adapter.updatePosts(posts)
                }
            }
        },
        onComposerClick = { composer.open() },
        onTransferClick = {
            if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_transfer))) startActivity(Intent(this, TransferActivity::class.java))
        },
        onReceiveClick = {
            if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_receive))) startActivity(Intent(this, ReceiveActivity::class.java))
        },
        onTopupClick = {
            if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_topup))) startActivity(Intent(this, TopupActivity::class.java))
        },
        onEditPost = { post -> showEditPostDialog(post) },
        onDeletePost = { post -> confirmDeletePost(post) },
        onFollowClick = { post ->
            if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_follow))) toggleFollow(post)
        },
        onMessageClick = { post ->
            if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_chat))) startChat(post.user_id)
        },
        onSupportClick = { post ->
            if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_support))) {
                // Support is sent with the "post" kind and the post's id, so it is tied to this
                // post.
                SupportBottomSheetHelper.show(this, currentUserId, post.user_id, post.username, "post", post.id)
            }
        },
        onAvatarClick = { post ->
            startActivity(Intent(this, UserProfileActivity::class.java).putExtra("USER_ID", post.user_id))
        },
        onBlockClick = { post ->
            if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_block))) confirmBlockUser(post)
        },
        onReportClick = { post ->
            if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_report))) showReportPostDialog(post)
        },
        onNotInterestedClick = { post ->
            if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_not_interested))) markNotInterested(post)
        },
        currentUserProfileImage = profileImageUrl,
        onRetryConnectionClick = { loadPosts(reset = true) },
        onMutePost = { post ->
            if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_mute))) {
                // The mute state is fetched first; MuteStatusCallback gets the post and this
                // activity to act on the answer.
                RetrofitClient.instance.isPostMuted(post.id, currentUserId).enqueue(MuteStatusCallback(post, this))
            }
        },
        onFeedFilterChanged = { sort, categoryId ->
            feedSort = sort
            feedCategoryId = categoryId
            loadPosts(reset = true)
        },
        onGuestLoginClick = { GuestAuthHelper.openLogin(this) },
        onGuestRegisterClick = { GuestAuthHelper.openRegister(this) },
        enableGuestPromoCards = isGuestMode,
        onShareClick = { post ->
            PostShareAndViewHelper.showShareDialog(
                activity = this,
                currentUserId = currentUserId,
                post = post,
                onSharesUpdated = { rootId, newCount ->
                    var changed = false
                    posts.forEachIndexed { i, p ->
                        if (p.id == rootId || p.shared_post_id == rootId) {
                            // The original and every repost of it in the feed carry the same
                            // shares count, so all of them are updated.
                            posts[i] = p.copy(shares_count = newCount)
                            changed = true
                        }
                    }
                    if (changed) adapter.updatePosts(posts)
                },
                // A new or removed repost changes the feed itself, so it is reloaded.
                onRepostCreated = { loadPosts(reset = true) }
            )
        },
        onStoryGroupClick = { index ->
            startActivityForResult(Intent(this, StoryViewerActivity::class.java).apply {
                // Opens the viewer at the tapped group's first story. When it returns, the row is
                // rebuilt from StorySessionStore in onActivityResult.
                putExtra("GROUP_INDEX", index)
                putExtra("STORY_INDEX", 0)
                putExtra("FROM_FEED", true)
            }, REQ_STORY_VIEWER)
        },
        onAddStoryClick = {
            startActivityForResult(Intent(this, CreateStoryActivity::class.java), REQ_CREATE_STORY)
        },
        onLoadMoreStoriesClick = { loadStories(reset = false) },
        onReactEmoji = { post, emoji ->
            if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_react))) toggleLike(post, emoji)
        },
        onLikesCountClick = { post ->
            PostLikesHelper.showLikesSheet(this, post.id, currentUserId, post.likes_count ?: 0)
        },
        onLiveClick = {
            if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_live))) startActivity(Intent(this, LiveRoomsActivity::class.java))
        }
    )

    /** Start and pull to refresh; the badges and the admin-chat count are refreshed in onResume. */
    private fun refreshAll() {
        // Posts load for everyone; stories and the wallet load only for signed-in users.
        loadPosts(reset = true)
        if (!isGuestMode) {
            loadStories(reset = true)
            loadWallet()
        }
    }

    /**
     * Loads one page into posts. A reset asks for offset 0 and replaces the list when the answer
     * arrives; otherwise the request continues at offset and appends.
     */
    private fun loadPosts(reset: Boolean) {
        // One page request at a time. A reset always goes through; later pages stop once a short
        // page has come back.
        if (isLoadingPosts) {
            if (!reset) return
            // Callbacks of the cancelled call return at once on isCanceled, so only the new
            // request clears isLoadingPosts.
            postsCall?.cancel()
        }
        // A reset goes on whatever hasMorePosts says.
        if (!reset && !hasMorePosts) return
        isLoadingPosts = true
        // Captured for the callback, so a later change to offset cannot change which page this
        // response fills.
        val reqOffset = if (reset) 0 else offset
        // The footer spinner shows only for later pages; a reset relies on the pull-to-refresh
        // indicator.
        if (!reset) adapter.setLoadingMore(true)

        RetrofitClient.instance.getPosts(currentUserId, PAGE_SIZE, reqOffset, feedSort, feedCategoryId)
            .also { postsCall = it }
            .enqueue(object : Callback<PostsResponse> {
                override fun onResponse(call: Call<PostsResponse>, response: Response<PostsResponse>) {
                    // A call cancelled by a reset stops here without touching any loading state.
                    if (call.isCanceled) return
                    finishLoading()
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        connectionWatcher.markOnline()
                        adapter.setOfflineBanner(null)
                        // The list is cleared only now, so cached or older posts stay on screen
                        // until fresh ones arrive.
                        if (reqOffset == 0) posts.clear()
                        // Posts already shown are not added twice when the feed shifts between pages.
                        val ids = posts.map { it.id }.toHashSet()
                        // ids.add returns false for an id already present. That drops repeats of
                        // posts already shown and repeats within the page.
                        posts.addAll(body.posts.filter { ids.add(it.id) })
                        // The offset moves by every row returned, repeats included. At offset 15,
                        // a 15-post page with 2 repeats adds 13 posts and sets the offset to 30.
                        offset = reqOffset + body.posts.size
                        hasMorePosts = body.posts.size >= PAGE_SIZE
                        adapter.updatePosts(posts)
                        // The cache also fetches what the first posts need offline (prefetchPostsMedia).
                        if (reqOffset == 0) OfflineStore.saveFeed(this@HomeActivity, currentUserId, posts.toList())
                        // Queued actions still pending trigger a replay, followed by another
                        // first-page reload.
                        if (!isGuestMode && OfflineStore.getPendingCount(this@HomeActivity) > 0) syncPendingAndReload()
                    } else if (OfflineStore.isServerUnavailableCode(response.code())) {
                        showOffline()
                    }
                }

                override fun onFailure(call: Call<PostsResponse>, t: Throwable) {
                    if (call.isCanceled) return
                    finishLoading()
                    // Other failures only stop the loading indicators.
                    if (OfflineStore.isNetworkOrServerDown(t)) showOffline()
                }
            })
    }

    private fun finishLoading() {
        // Called first in both callbacks, so every outcome clears the page lock and both spinners.
        isLoadingPosts = false
        swipeRefresh.isRefreshing = false
        adapter.setLoadingMore(false)
    }

    /** Falls back to the cached feed under the offline banner and lets the watcher probe. */
    private fun showOffline() {
        connectionWatcher.markOffline()
        // The cache fills the list only when nothing is shown; a list that already has posts stays
        // as it is.
        if (posts.isEmpty()) {
            posts.addAll(OfflineStore.getCachedFeed(this, currentUserId))
            adapter.updatePosts(posts)
        }
        adapter.setOfflineBanner(offlineBannerText())
    }

    private fun offlineBannerText(): String = when {
        // Guests get their own text. For signed-in users, the text says whether actions are
        // waiting in the queue.
        isGuestMode -> getString(R.string.home_guest_offline_banner)
        OfflineStore.getPendingCount(this) > 0 -> getString(R.string.offline_banner_pending)
        else -> getString(R.string.offline_banner_base)
    }

    /** Replays the offline queue, then reloads the feed from the first page. */
    private fun syncPendingAndReload() {
        // Launched on lifecycleScope, so it ends together with the activity.
        lifecycleScope.launch {
            // Guests never replay. synced is the number of actions replayed, and only a positive
            // number shows the toast.
            val synced = if (isGuestMode) 0 else OfflineStore.syncPendingActions(this@HomeActivity)
            if (synced > 0) {
                Toast.makeText(this@HomeActivity, getString(R.string.home_offline_synced_toast), Toast.LENGTH_SHORT).show()
            }
            // The feed reloads even when nothing was synced.
            loadPosts(reset = true)
        }
    }

    private fun loadStories(reset: Boolean) {
        // Guests have no stories row.
        if (isGuestMode) return
        if (!reset) {
            // Only one more-page request runs at a time, and none runs after the server has
            // reported no more groups.
            if (StorySessionStore.isLoadingMore || !StorySessionStore.hasMore) return
            StorySessionStore.isLoadingMore = true
            // The row shows its current groups in a loading state while the request runs.
            adapter.updateStories(StorySessionStore.groups.toList(), true, true, StorySessionStore.totalGroups)
        }
        // Later pages use the next_offset the server sent last time.
        val reqOffset = if (reset) 0 else StorySessionStore.nextOffset
        RetrofitClient.instance.getStoriesFeed(currentUserId, STORIES_PAGE_SIZE, reqOffset).enqueue(object : Callback<StoriesFeedResponse> {
            override fun onResponse(call: Call<StoriesFeedResponse>, response: Response<StoriesFeedResponse>) {
                // Cleared on every outcome; the failure path clears it too.
                StorySessionStore.isLoadingMore = false
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    if (reset) {
                        StorySessionStore.groups.clear()
                        // myGroup is kept even with no stories, but only a non-empty group leads
                        // the row.
                        StorySessionStore.myGroup = body.my_group
                        // My own stories lead the row when I have any.
                        body.my_group?.takeIf { it.stories.isNotEmpty() }?.let { StorySessionStore.groups.add(it) }
                    }
                    // A user never appears twice, as in the story viewer's own paging.
                    val existing = StorySessionStore.groups.map { it.user_id }.toHashSet()
                    // existing also holds my own group, so the server listing me again does not
                    // add me twice.
                    StorySessionStore.groups.addAll(body.groups.filter { existing.add(it.user_id) })
                    StorySessionStore.hasMore = body.has_more
                    StorySessionStore.nextOffset = body.next_offset
                    StorySessionStore.totalGroups = body.total_groups
                    StorySessionStore.currentUserProfileUrl = profileImageUrl
                }
                // Also runs after a failed response, ending the loading state with the old groups.
                adapter.updateStories(StorySessionStore.groups.toList(), StorySessionStore.hasMore, false, StorySessionStore.totalGroups)
            }

            override fun onFailure(call: Call<StoriesFeedResponse>, t: Throwable) {
                StorySessionStore.isLoadingMore = false
                adapter.updateStories(StorySessionStore.groups.toList(), StorySessionStore.hasMore, false, StorySessionStore.totalGroups)
            }
        })
    }

    private fun loadWallet() {
        RetrofitClient.instance.getWallet(currentUserId).enqueue(object : Callback<WalletResponse> {
            override fun onResponse(call: Call<WalletResponse>, response: Response<WalletResponse>) {
                // A missing body leaves the wallet as it was.
                val wallets = response.body()?.wallets ?: return
                // Shows the balance of the wallet whose currency_code equals "SYP_V", or "0.000"
                // when there is no such wallet.
                adapter.updateWallet(wallets.find { it.currency_code == "SYP_V" }?.balance ?: "0.000")
            }
            override fun onFailure(call: Call<WalletResponse>, t: Throwable) {}
        })
    }

    /** Categories of the feed filter and the post edit dialog. */
    private fun loadCategories() {
        RetrofitClient.instance.getCategories().enqueue(object : Callback<CategoriesResponse> {
            override fun onResponse(call: Call<CategoriesResponse>, response: Response<CategoriesResponse>) {
                val body = response.body() ?: return
                feedCategories = body.categories
                // Kept for the edit dialog's grid; the feed filter row only gets the list.
                categoryColumns = body.columns
                adapter.updateFeedCategories(body.categories)
            }
            override fun onFailure(call: Call<CategoriesResponse>, t: Throwable) {}
        })
    }

    /** Refreshes the stored session fields, the drawer and the composer row, and the local cache. */
    private fun loadCurrentUserProfile() {
        RetrofitClient.instance.getUserProfile(currentUserId).enqueue(object : Callback<UserProfileResponse> {
            override fun onResponse(call: Call<UserProfileResponse>, response: Response<UserProfileResponse>) {
                // A response without a user leaves prefs and the screen as they were.
                val user = response.body()?.user ?: return
                val prefs = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
                // Writes the server's fields into prefs, so the drawer and later launches see
                // them. A null email is stored as an empty string.
                prefs.edit()
                    .putString("USERNAME", user.username)
                    .putString("DISPLAY_NAME", user.display_name)
                    .putString("EMAIL", user.email ?: "")
                    .putString("PROFILE_IMAGE_URL", user.profile_image_url)
                    .apply()
                currentUsername = user.display_name
                profileImageUrl = user.profile_image_url
                // Keeps the avatar in the stories row in step with the profile.
                StorySessionStore.currentUserProfileUrl = user.profile_image_url
                adapter.updateCurrentUsername(currentUsername)
                adapter.updateCurrentUserProfileImage(profileImageUrl)
                updateDrawerHeader(prefs)
                // saveCurrentUserProfile runs as a coroutine tied to this activity.
                lifecycleScope.launch { saveCurrentUserProfile(user) }
            }
            override fun onFailure(call: Call<UserProfileResponse>, t: Throwable) {}
        })
    }

    // ─── Post actions ──────────────────────────────────────────────────────────

    private fun toggleLike(post: Post, emoji: String? = null) {
        // The emoji goes with the toggle; a null emoji is a plain like.
        RetrofitClient.instance.toggleLike(post.id, LikeRequest(currentUserId, post.id, emoji))
            .enqueue(object : Callback<LikeResponse> {
                override fun onResponse(call: Call<LikeResponse>, response: Response<LikeResponse>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        val nowLiked = body.is_liked_by_me
                        // Without a server count: a new like adds one, a reaction swap keeps the
                        // count, an unlike takes one off (never below zero).
                        val fallback = if (nowLiked) {
                            // Example with 5 likes: a new like gives 6, a reaction swap on an
                            // already liked post keeps 5, and an unlike gives 4. An unlike from 0
                            // gives -1, which is raised to 0 below.
                            if (post.is_liked_by_me == true) (post.likes_count ?: 0) else (post.likes_count ?: 0) + 1
                        } else (post.likes_count ?: 0) - 1
                        // The reaction is the server's, then the tapped emoji, then ❤️; an unlike
                        // clears it. The server's count wins over the fallback.
                        applyLike(post.id, nowLiked, if (nowLiked) (body.my_reaction ?: emoji ?: "❤️") else null,
                            body.likes_count ?: fallback.coerceAtLeast(0), body.reaction_summary)
                    } else if (OfflineStore.isServerUnavailableCode(response.code())) {
                        // Server-down codes queue the toggle. Other errors change nothing.
                        queueLike(post, emoji)
                    }
                }
                override fun onFailure(call: Call<LikeResponse>, t: Throwable) {
                    // Only network or server-down failures queue the toggle; other failures are
                    // dropped silently.
                    if (OfflineStore.isNetworkOrServerDown(t)) queueLike(post, emoji)
                }
            })
    }

    /** Shows the like at once and queues the toggle for when the server is back. */
    private fun queueLike(post: Post, emoji: String?) {
        // With an emoji, tapping the reaction already chosen removes it, and any other emoji sets
        // it. Without an emoji, the like simply flips.
        val nowLiked = if (emoji != null) post.my_reaction != emoji else post.is_liked_by_me != true
        // Example with 5 likes: a first like gives 6, swapping reactions keeps 5, and undoing
        // gives 4. The result never drops below 0.
        val likes = Math.max(0, (post.likes_count ?: 0) + if (nowLiked) (if (post.is_liked_by_me == true) 0 else 1) else -1)
        applyLike(post.id, nowLiked, if (nowLiked) (emoji ?: "❤️") else null, likes, null)
        // Only the post id is queued, not the emoji.
        OfflineStore.enqueueLikeToggle(this, currentUserId, post.id)
        connectionWatcher.markOffline()
        adapter.setOfflineBanner(offlineBannerText())
    }

    /**
     * Replaces the post's row with the new like state, keeps the old reaction summary when none is
     * given, and copies liked and count into the cached feed.
     */
    private fun applyLike(postId: Int, liked: Boolean, reaction: String?, likes: Int, summary: List<StoryReactionSummary>?) {
        val i = posts.indexOfFirst { it.id == postId }
        // A post no longer in the list, for example removed while the request ran, is ignored.
        if (i < 0) return
        posts[i] = posts[i].copy(
            likes_count = likes,
            is_liked_by_me = liked,
            my_reaction = reaction,
            reaction_summary = summary ?: posts[i].reaction_summary
        )
        adapter.updatePosts(posts)
        OfflineStore.updateCachedPostLike(this, currentUserId, postId, liked, likes)
    }

    /** Follow state is per author, so every post of that author changes together. */
    private fun toggleFollow(post: Post) {
        // Read from the tapped post before the request, so a success applies the opposite state.
        val wasFollowing = post.is_following == true
        val call = if (wasFollowing) RetrofitClient.instance.unfollowUser(post.user_id, currentUserId)
        else RetrofitClient.instance.followUser(post.user_id, currentUserId)
        call.enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                // A refused request leaves everything as it was and shows no message.
                if (!response.isSuccessful) return
                // Every post by the same author changes, not only the tapped one.
                posts.forEachIndexed { i, p -> if (p.user_id == post.user_id) posts[i] = p.copy(is_following = !wasFollowing) }
                adapter.updatePosts(posts)
                Toast.makeText(this@HomeActivity, getString(if (wasFollowing) R.string.post_unfollowed else R.string.post_followed_ok), Toast.LENGTH_SHORT).show()
            }
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                Toast.makeText(this@HomeActivity, getString(R.string.common_conn_err_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun startChat(otherUserId: Int) {
        RetrofitClient.instance.startChat(StartChatRequest(currentUserId, otherUserId)).enqueue(object : Callback<StartChatResponse> {
            override fun onResponse(call: Call<StartChatResponse>, response: Response<StartChatResponse>) {
                val body = response.body()
                // Only a successful response with a body opens the chat, using the server's
                // conversation id.
                if (response.isSuccessful && body != null) {
                    startActivity(Intent(this@HomeActivity, ChatActivity::class.java).apply {
                        putExtra("CONV_ID", body.conversation_id)
                        putExtra("OTHER_ID", otherUserId)
                    })
                } else {
                    Toast.makeText(this@HomeActivity, getString(R.string.chat_start_fail), Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<StartChatResponse>, t: Throwable) {
                Toast.makeText(this@HomeActivity, getString(R.string.common_conn_err_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun showEditPostDialog(post: Post) {
        // The dialog's result fields replace the edited fields of the post in the list.
        PostEditDialogHelper.show(this, currentUserId, post, feedCategories, categoryColumns) { res ->
            val i = posts.indexOfFirst { it.id == post.id }
            if (i >= 0) {
                val p = posts[i]
                // The category icon is kept when the category is unchanged. Otherwise it is looked
                // up in feedCategories and is null if the categories are not loaded.
                posts[i] = p.copy(
                    content = res.content,
                    image_url = if (res.mediaRemoved) null else p.image_url,
                    video_url = if (res.mediaRemoved) null else p.video_url,
                    category_id = res.categoryId,
                    category_name = res.categoryName,
                    category_icon = if (res.categoryId == p.category_id) p.category_icon else feedCategories.firstOrNull { it.id == res.categoryId }?.icon,
                    country = res.country,
                    city = res.city,
                    district = res.district,
                    comment_privacy = res.commentPrivacy
                )
                // Only reached when the post is still in the list.
                adapter.updatePosts(posts)
            }
        }
    }

    private fun confirmDeletePost(post: Post) {
        // A repost is removed from the page rather than deleted.
        val isRepost = post.shared_post_id != null
        AlertDialog.Builder(this)
            .setTitle(getString(if (isRepost) R.string.post_unshare_title else R.string.post_del_title))
            .setMessage(getString(if (isRepost) R.string.post_unshare_msg else R.string.post_del_msg))
            .setPositiveButton(getString(if (isRepost) R.string.common_remove else R.string.common_delete)) { _, _ ->
                RetrofitClient.instance.deletePost(post.id, currentUserId).enqueue(object : Callback<BaseResponse> {
                    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                        if (response.isSuccessful) {
                            // Removes by id, so other reposts of the same original stay.
                            posts.removeAll { it.id == post.id }
                            adapter.updatePosts(posts)
                            Toast.makeText(this@HomeActivity, getString(if (isRepost) R.string.post_unshare_ok else R.string.post_del_ok), Toast.LENGTH_SHORT).show()
                        } else {
                            // errorDetail shows the server's "detail" when there is one.
                            Toast.makeText(this@HomeActivity, errorDetail(response, getString(R.string.common_err_generic)), Toast.LENGTH_SHORT).show()
                        }
                    }
                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        Toast.makeText(this@HomeActivity, getString(R.string.common_conn_err_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                    }
                })
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }

    /** A blocked author's posts leave the feed at once. */
    private fun confirmBlockUser(post: Post) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.post_block_title, post.username))
            .setMessage(getString(R.string.post_block_msg))
            .setPositiveButton(getString(R.string.post_block)) { _, _ ->
                RetrofitClient.instance.blockUserGlobal(post.user_id, currentUserId).enqueue(object : Callback<BaseResponse> {
                    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                        if (response.isSuccessful) {
                            // Removes every post by the blocked author, not only the tapped one.
                            posts.removeAll { it.user_id == post.user_id }
                            adapter.updatePosts(posts)
                            Toast.makeText(this@HomeActivity, getString(R.string.post_block_ok, post.username), Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this@HomeActivity, errorDetail(response, getString(R.string.post_block_fail)), Toast.LENGTH_SHORT).show()
                        }
                    }
                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        Toast.makeText(this@HomeActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                    }
                })
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }

    /** The author's posts leave the feed once the server has noted the choice. */
    private fun markNotInterested(post: Post) {
        RetrofitClient.instance.markNotInterested(post.user_id, currentUserId).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                if (!response.isSuccessful) return
                // Every post by that author leaves the list.
                posts.removeAll { it.user_id == post.user_id }
                adapter.updatePosts(posts)
                Toast.makeText(this@HomeActivity, getString(R.string.post_not_interested_msg), Toast.LENGTH_SHORT).show()
            }
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                Toast.makeText(this@HomeActivity, getString(R.string.common_conn_err_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun showReportPostDialog(post: Post) {
        val reasons = arrayOf(
            getString(R.string.post_report_reason_1),
            getString(R.string.post_report_reason_2),
            getString(R.string.post_report_reason_3),
            getString(R.string.post_report_reason_4),
            getString(R.string.post_report_reason_5)
        )
        // Index of the checked reason. It starts at 0, matching the first button, which is
        // checked.
        var selectedIndex = 0
        val group = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 8)
        }
        val radioGroup = RadioGroup(this)
        reasons.forEachIndexed { i, label ->
            radioGroup.addView(RadioButton(this).apply {
                // Generated ids let the listener map the checked id back to its position.
                id = View.generateViewId()
                text = label
                isChecked = (i == 0)
            })
        }
        radioGroup.setOnCheckedChangeListener { g, id ->
            for (i in 0 until g.childCount) {
                // The children are scanned in order, so their position equals the index into
                // reasons.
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
            .setTitle(getString(R.string.post_report_title))
            .setView(group)
            .setPositiveButton(getString(R.string.post_report_send_btn)) { _, _ ->
                val details = etDetails.text.toString().trim().takeIf { it.isNotEmpty() }
                // Blank details are sent as null. The reason is sent as its display text, and
                // ReportPostCallback handles the answer.
                RetrofitClient.instance.reportPost(post.id, ReportRequest(currentUserId, reasons[selectedIndex], details))
                    .enqueue(ReportPostCallback(this, post))
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }

    /** The server's JSON "detail" when there is one, else the fallback text. */
    private fun errorDetail(response: Response<*>, fallback: String): String = try {
        // errorBody().string() can be read only once. An empty or non-JSON body makes JSONObject
        // throw, which gives the fallback; a body without "detail" also gives the fallback,
        // through optString.
        JSONObject(response.errorBody()?.string() ?: "").optString("detail", fallback)
    } catch (_: Exception) {
        fallback
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The composer's request codes are handled first; a true result ends the handling here.
        if (composer.handleActivityResult(requestCode, resultCode, data)) return
        when (requestCode) {
            // Only a successful pick with a URI starts the upload.
            REQ_PICK_AVATAR -> if (resultCode == Activity.RESULT_OK) data?.data?.let { uri ->
                AvatarUploadHelper.upload(this, currentUserId, uri) { imageUrl ->
                    profileImageUrl = imageUrl
                    // Keeps the avatar in the stories row in step with the new image.
                    StorySessionStore.currentUserProfileUrl = imageUrl
                    adapter.updateCurrentUserProfileImage(imageUrl)
                    updateDrawerHeader(getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE))
                    // saveAvatarImage runs as a coroutine tied to this activity.
                    lifecycleScope.launch { saveAvatarImage(this@HomeActivity, imageUrl) }
                }
            }
            // The viewer marks stories seen or pages further; a new story joins the row.
            REQ_STORY_VIEWER -> adapter.updateStories(StorySessionStore.groups.toList(), StorySessionStore.hasMore, false, StorySessionStore.totalGroups)
            // A new story reloads the row from the first page, so it joins the group list.
            REQ_CREATE_STORY -> if (resultCode == Activity.RESULT_OK) loadStories(reset = true)
        }
    }
}
