/*
 * Plays a vertically paged feed of videos full screen with a single shared ExoPlayer, and adds a
 * split-screen comments panel for the post on screen. onCreate seeds the list with the post from
 * the intent, either as cached details or as a bare URL, and wires the adapter callbacks. It then
 * pages more videos from the server by offset and falls back to cached offline videos when the
 * server is unreachable. A scroll listener picks the snapped item once scrolling stops and passes
 * it to playVideoAt, which moves the player onto that holder; activePosition records which item
 * owns the player. Likes, comments, hiding, unfollow, report and block call the server, then patch
 * the shared videos list and notify the adapter with payloads.
 */
package com.alvitra.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FullScreenVideoActivity : SelaBaseActivity() {

    internal lateinit var recycler: RecyclerView
    internal lateinit var adapter: FullScreenVideoAdapter
    private var exoPlayer: ExoPlayer? = null
    /**
     * Empty means the intent had no VIDEO_URL. Together with initialPostId == -1, it makes
     * onCreate finish before any views are wired.
     */
    private var initialVideoUrl: String = ""
    /**
     * -1 when the intent has no POST_ID. A positive value anchors the feed request as startId and
     * is matched against the first item of the first page.
     */
    private var initialPostId: Int = -1
    internal var currentUserId: Int = -1
    /**
     * Bottom system-bar inset in pixels. The insets listener refreshes it, and the adapter reads
     * it lazily through the getBottomInset lambda.
     */
    private var bottomInsetPx: Int = 0
    internal var isGuestMode: Boolean = false

    /**
     * The feed as shown, index for index with adapter positions. Entries are replaced through
     * copy() rather than changed in place, and changes are followed by an adapter notify, usually
     * with the PAYLOAD_METADATA payload or a range insert.
     */
    internal val videos = mutableListOf<Post>()
    /**
     * Adapter position that owns the player, or -1 when none does. Player callbacks find their
     * holder through it, and the scroll listener compares against it so the same item is not
     * started twice.
     */
    internal var activePosition: Int = -1
    /**
     * Offset sent with the next page request. It grows by the raw page size, duplicates included,
     * so a page of 20 that yields only 18 new items still moves it by 20.
     */
    private var feedOffset: Int = 0
    /**
     * Turned off once a page comes back empty or shorter than PAGE_SIZE, or once the offline
     * fallback has run. After that, loadMoreVideos returns at once.
     */
    private var hasMoreFeed: Boolean = true
    /**
     * Guards against overlapping feed requests. It is cleared at the top of both Retrofit
     * callbacks.
     */
    private var isLoadingFeed: Boolean = false
    /**
     * Page size sent to the server. A page shorter than this is treated as the last one.
     */
    private val PAGE_SIZE = 20

    /**
     * One flag for the whole feed. The adapter reads it through the isMuted lambda, and the player
     * volume follows it as 0 or 1.
     */
    private var isMuted: Boolean = false
    private lateinit var snapHelper: PagerSnapHelper
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Comes from the OPEN_COMMENTS extra and is cleared when the panel is first opened for the
     * starting post, so the request is honoured at most once.
     */
    private var openCommentsOnStart: Boolean = false

    /**
     * Ids of posts with a double-tap like request in flight. Set.add returns false for an id
     * already present, which blocks a second request until the callback removes the id.
     */
    private val doubleTapLikingPostIds = mutableSetOf<Int>()
    /**
     * Comments panel state: whether it is open, which post it shows (-1 when closed), the comment
     * being replied to, and the list backing commentsAdapter.
     */
    internal var isCommentsOpen: Boolean = false
    internal var activeCommentsPostId: Int = -1
    internal var replyingToComment: Comment? = null
    internal val commentsList = mutableListOf<Comment>()

    private lateinit var videoStageContainer: View
    private lateinit var videoCommentsPanel: LinearLayout
    private lateinit var tvVideoCommentsTitle: TextView
    private lateinit var btnCloseVideoComments: TextView
    private lateinit var recyclerVideoComments: RecyclerView
    private lateinit var tvVideoNoComments: TextView
    private lateinit var tvVideoCommentRestricted: TextView
    private lateinit var layoutVideoCommentInputBar: LinearLayout
    internal lateinit var layoutVideoReplyingTo: LinearLayout
    private lateinit var tvVideoReplyingTo: TextView
    private lateinit var btnVideoCancelReply: TextView
    private lateinit var scrollVideoEmojiBar: HorizontalScrollView
    private lateinit var layoutVideoEmojiRow: LinearLayout
    private lateinit var btnVideoToggleEmoji: TextView
    internal lateinit var etVideoCommentInput: EditText
    internal lateinit var btnVideoSendComment: ImageButton
    internal lateinit var commentsAdapter: CommentsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        OfflineStore.pauseActiveInlineVideo(null)

        // Draws behind the status and navigation bars, so the insets listener below puts the
        // needed margin and padding back. Light appearance is turned off, so the bar icons use
        // their light variant.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT

        val windowInsetsController = androidx.core.view.WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = false
        windowInsetsController.isAppearanceLightNavigationBars = false

        setContentView(R.layout.activity_full_screen_video)

        initialVideoUrl = intent.getStringExtra("VIDEO_URL") ?: ""
        initialPostId = intent.getIntExtra("POST_ID", -1)
        openCommentsOnStart = intent.getBooleanExtra("OPEN_COMMENTS", false)

        isGuestMode = GuestAuthHelper.isGuest(this)
        currentUserId = GuestAuthHelper.resolveUserId(this)

        // With neither a URL nor a post id there is nothing to show, so the activity closes before
        // any listener is attached.
        if (initialVideoUrl.isEmpty() && initialPostId == -1) {
            finish()
            return
        }

        val root = findViewById<android.view.View>(R.id.rootFullScreenVideo)
        val btnClose = findViewById<com.google.android.material.button.MaterialButton>(R.id.btnCloseVideo)
        recycler = findViewById<RecyclerView>(R.id.recyclerFullScreenVideos)

        videoStageContainer = findViewById<View>(R.id.videoStageContainer)
        videoCommentsPanel = findViewById<LinearLayout>(R.id.videoCommentsPanel)
        tvVideoCommentsTitle = findViewById<TextView>(R.id.tvVideoCommentsTitle)
        btnCloseVideoComments = findViewById<TextView>(R.id.btnCloseVideoComments)
        recyclerVideoComments = findViewById<RecyclerView>(R.id.recyclerVideoComments)
        tvVideoNoComments = findViewById<TextView>(R.id.tvVideoNoComments)
        tvVideoCommentRestricted = findViewById<TextView>(R.id.tvVideoCommentRestricted)
        layoutVideoCommentInputBar = findViewById<LinearLayout>(R.id.layoutVideoCommentInputBar)
        layoutVideoReplyingTo = findViewById<LinearLayout>(R.id.layoutVideoReplyingTo)
        tvVideoReplyingTo = findViewById<TextView>(R.id.tvVideoReplyingTo)
        btnVideoCancelReply = findViewById<TextView>(R.id.btnVideoCancelReply)
        scrollVideoEmojiBar = findViewById<HorizontalScrollView>(R.id.scrollVideoEmojiBar)
        layoutVideoEmojiRow = findViewById<LinearLayout>(R.id.layoutVideoEmojiRow)
        btnVideoToggleEmoji = findViewById<TextView>(R.id.btnVideoToggleEmoji)
        etVideoCommentInput = findViewById<EditText>(R.id.etVideoCommentInput)
        btnVideoSendComment = findViewById<ImageButton>(R.id.btnVideoSendComment)

        // Runs on each insets change. The close button sits 12 px below the status bar. The
        // comments panel is padded by the taller of the navigation bar and the keyboard, so the
        // input bar stays above the keyboard. Example: nav bar 48 and keyboard 900 give 900 px of
        // padding; with the keyboard hidden (0) the padding is 48.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            bottomInsetPx = systemBars.bottom

            (btnClose.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = systemBars.top + 12
            }.also { btnClose.layoutParams = it }

            val panelBottomPad = maxOf(systemBars.bottom, imeInsets.bottom)
            videoCommentsPanel.setPadding(0, 0, 0, panelBottomPad)
            // Items read the bottom inset through getBottomInset, so all of them are rebound with
            // the metadata payload to pick up the new value.
            adapter.notifyItemRangeChanged(0, videos.size, "PAYLOAD_METADATA")
            insets
        }
        ViewCompat.requestApplyInsets(root)

        // The close button always finishes, even with the panel open; only Back closes the panel
        // first.
        btnClose.setOnClickListener { finish() }
        btnCloseVideoComments.setOnClickListener { closeCommentsPanel() }

        // Back first closes the comments panel. Otherwise the callback disables itself and
        // dispatches again, so the dispatcher falls through to the default back handling.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isCommentsOpen) {
                    closeCommentsPanel()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        // Cached details are looked up only for a signed-in user with a known post id; guests
        // start from the intent URL, if one was given.
        val cachedInitial = if (!isGuestMode && initialPostId > 0 && currentUserId > 0) {
            OfflineStore.getCachedPostDetails(this, initialPostId, currentUserId)
        } else null

        // A cached post without a video URL can't be played, so the intent URL is used instead.
        // The placeholder built from the URL has empty text and user_id 0. The first feed page
        // replaces it in place when the server's first item has the same id.
        if (cachedInitial != null && !cachedInitial.video_url.isNullOrEmpty()) {
            videos.add(cachedInitial)
        } else if (initialVideoUrl.isNotEmpty()) {
            videos.add(
                Post(
                    id = if (initialPostId > 0) initialPostId else 0,
                    user_id = 0, username = "", content = "",
                    video_url = initialVideoUrl, created_at = ""
                )
            )
        }

        // PagerSnapHelper makes the vertical list settle on one full-screen item per fling. The
        // idle-state scroll listener relies on this to find the current item.
        layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler.layoutManager = layoutManager
        snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(recycler)

        // The adapter reads isMuted, bottomInsetPx and isCommentsOpen through lambdas, so it sees
        // current values without being rebuilt.
        adapter = FullScreenVideoAdapter(
            videos = videos,
            currentUserId = currentUserId,
            getBottomInset = { bottomInsetPx },
            isMuted = { isMuted },
            onToggleMute = { toggleMute() },
            onVideoTap = { holder -> togglePlayPause(holder) },
            onLikeClick = { post, pos -> toggleLike(post, pos) },
            onCommentClick = { post -> openCommentsPanelFor(post) },
            onAuthorClick = { post ->
                if (post.user_id > 0) {
                    // Paused before leaving. Because activePosition stays set, onResume resumes
                    // playback when the user comes back.
                    exoPlayer?.pause()
                    val i = Intent(this, UserProfileActivity::class.java)
                    i.putExtra("USER_ID", post.user_id)
                    startActivity(i)
                }
            },
            onDoubleTapLike = { post, pos -> likeFromDoubleTap(post, pos) },
            onShareClick = { post, _ ->
                PostShareAndViewHelper.showShareDialog(
                    this, currentUserId, post,
                    onSharesUpdated = { rootId, cnt ->
                        for (idx in videos.indices) {
                            // A share can be reported against the root post, so the post itself
                            // and any repost whose shared_post_id points at it both get the new
                            // count.
                            val match = videos[idx].id == rootId || videos[idx].shared_post_id == rootId
                            if (match) {
                                videos[idx] = videos[idx].copy(shares_count = cnt)
                                adapter.notifyItemChanged(idx, "PAYLOAD_METADATA")
                            }
                        }
                    }
                )
            },
            isCompactMode = { isCommentsOpen },
            onNotInterestedClick = { post, _ ->
                if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_not_interested))) {
                    markVideoUserNotInterested(post)
                }
            },
            onUnfollowClick = { post, _ ->
                if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_follow))) {
                    unfollowVideoAuthor(post)
                }
            },
            onReportClick = { post, _ ->
                if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_report))) {
                    showReportVideoDialog(post)
                }
            },
            onBlockClick = { post, _ ->
                if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_block))) {
                    confirmBlockVideoUser(post)
                }
            }
        )
        recycler.adapter = adapter

        // The single player for the whole feed. It is built once here and released in onDestroy.
        initPlayer()

        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                super.onScrollStateChanged(rv, newState)
                // Acts only once scrolling has fully stopped, so positions passed during a fling
                // never start playback. findSnapView can be null, for example when the list is
                // empty.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val snapView: View = snapHelper.findSnapView(layoutManager) ?: return
                    val pos: Int = layoutManager.getPosition(snapView)

                    if (pos != RecyclerView.NO_POSITION && pos != activePosition) {
                        playVideoAt(pos)
                        // With the panel open, the comments follow the video: they switch to the
                        // newly snapped post when it has a real id.
                        if (isCommentsOpen && pos in videos.indices && videos[pos].id > 0) {
                            openCommentsPanelFor(videos[pos])
                        }
                    }
                    // Prefetches when the snapped item is within the last three. Example: with 20
                    // videos, settling on index 17 (17 >= 20 - 3) requests the next page.
                    if (pos >= videos.size - 3 && hasMoreFeed && !isLoadingFeed) {
                        loadMoreVideos()
                    }
                }
            }
        })

        if (videos.isNotEmpty()) {
            // Posted so the first item's holder exists before playVideoAt looks it up. A deferred
            // OPEN_COMMENTS request is served here when the seeded post has a real id.
            recycler.post {
                playVideoAt(0)
                if (openCommentsOnStart && videos[0].id > 0) {
                    openCommentsOnStart = false
                    openCommentsPanelFor(videos[0])
                }
            }
        }
        // The first page is requested whether or not a seed item exists; loadMoreVideos repeats
        // the user-id check itself.
        if (currentUserId >= 0) loadMoreVideos()
    }

    /**
     * Builds the player once, with REPEAT_MODE_ONE looping the current video. The listener finds
     * the holder from activePosition on each event because holders are recycled, and returns
     * quietly when that holder is not on screen.
     */
    private fun initPlayer() {
        exoPlayer = ExoPlayer.Builder(this).build().apply {
            repeatMode = Player.REPEAT_MODE_ONE
            volume = if (isMuted) 0f else 1f
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    val holder = recycler.findViewHolderForAdapterPosition(activePosition) as? FullScreenVideoAdapter.VideoViewHolder ?: return
                    when (playbackState) {
                        Player.STATE_BUFFERING -> holder.progressLoading.visibility = android.view.View.VISIBLE
                        Player.STATE_READY -> holder.progressLoading.visibility = android.view.View.GONE
                    }
                }

                // The PlayerView is made visible only once a frame has actually been drawn, and
                // the spinner is hidden at the same moment.
                override fun onRenderedFirstFrame() {
                    val holder = recycler.findViewHolderForAdapterPosition(activePosition) as? FullScreenVideoAdapter.VideoViewHolder ?: return
                    holder.progressLoading.visibility = android.view.View.GONE
                    holder.playerView.visibility = android.view.View.VISIBLE
                }

                // Errors hide the spinner and show a toast. The item stays active, and playback is
                // not retried here.
                override fun onPlayerError(error: PlaybackException) {
                    val holder = recycler.findViewHolderForAdapterPosition(activePosition) as? FullScreenVideoAdapter.VideoViewHolder
                    holder?.progressLoading?.visibility = android.view.View.GONE

                    Toast.makeText(
                        this@FullScreenVideoActivity,
                        getString(R.string.fv_play_err_offline),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
        }
    }

    /**
     * Moves the single player onto the item at position and starts it. Other visible holders lose
     * their player reference first, because a PlayerView still bound to the shared player would
     * compete for its surface.
     */
    fun playVideoAt(position: Int) {
        if (position !in videos.indices) return
        val player = exoPlayer ?: return

        // Detach player from any OTHER holder currently showing a player
        for (i in 0 until recycler.childCount) {
            val vh = recycler.getChildViewHolder(recycler.getChildAt(i)) as? FullScreenVideoAdapter.VideoViewHolder
                ?: continue
            if (vh.bindingAdapterPosition != position) {
                if (vh.playerView.player != null) {
                    vh.playerView.player = null
                }
                vh.tvPlayState.visibility = android.view.View.GONE
            }
        }

        // Hide previous active holder
        if (activePosition != -1 && activePosition != position) {
            val prev = recycler.findViewHolderForAdapterPosition(activePosition) as? FullScreenVideoAdapter.VideoViewHolder
            prev?.playerView?.player = null
            prev?.tvPlayState?.visibility = android.view.View.GONE
        }

        activePosition = position
        val post = videos[position]

        // A view is counted only for posts with a real id that the viewer didn't write. The
        // callback patches views_count only if the index is still valid when it returns.
        if (post.id > 0 && post.user_id != currentUserId) {
            PostShareAndViewHelper.trackView(currentUserId, post.id) { newCnt ->
                if (position in videos.indices) {
                    videos[position] = videos[position].copy(views_count = newCnt)
                    adapter.notifyItemChanged(position, "PAYLOAD_METADATA")
                }
            }
        }

        // A post without a video URL still becomes active and counts a view, but nothing is loaded
        // into the player.
        val rawUrl = post.video_url ?: return
        // The player is given the URI returned by OfflineStore rather than rawUrl directly.
        // isVideoCached below decides whether the spinner starts visible.
        val playableUri = OfflineStore.getPlayableVideoUri(this, rawUrl)

        // Stop and clear the old surface before attaching the new item
        player.stop()
        player.clearVideoSurface()

        // Clearing player first makes the PlayerView drop its old binding before it rebinds to the
        // shared player. Volume is set again because mute may have changed while nothing was
        // playing.
        fun attachAndPlay(holder: FullScreenVideoAdapter.VideoViewHolder) {
            holder.playerView.player = null   // detach stale surface
            holder.playerView.player = player
            holder.progressLoading.visibility =
                if (OfflineStore.isVideoCached(this, rawUrl)) android.view.View.GONE else android.view.View.VISIBLE
            holder.tvPlayState.visibility = android.view.View.GONE

            player.setMediaItem(MediaItem.fromUri(playableUri))
            player.volume = if (isMuted) 0f else 1f
            player.prepare()
            player.playWhenReady = true
        }

        // If the holder isn't laid out yet, attaching is retried on the next frame. The
        // activePosition check stops a stale retry from undoing a later playVideoAt call for
        // another item.
        val holder = recycler.findViewHolderForAdapterPosition(position) as? FullScreenVideoAdapter.VideoViewHolder
        if (holder != null) {
            attachAndPlay(holder)
        } else {
            recycler.post {
                if (activePosition == position) {
                    (recycler.findViewHolderForAdapterPosition(position) as? FullScreenVideoAdapter.VideoViewHolder)
                        ?.let { attachAndPlay(it) }
                }
            }
        }
    }

    private fun toggleMute() {
        isMuted = !isMuted
        exoPlayer?.volume = if (isMuted) 0f else 1f
        // Mute is one flag for the whole feed, so every item is rebound with the mute payload, not
        // just the active one.
        adapter.notifyItemRangeChanged(0, videos.size, "PAYLOAD_MUTE")
    }

    /**
     * The play state comes from the shared player, whichever holder was tapped. Pausing shows the
     * ▶ marker on the tapped holder, and resuming hides it.
     */
    private fun togglePlayPause(holder: FullScreenVideoAdapter.VideoViewHolder) {
        val p = exoPlayer ?: return
        if (p.isPlaying) {
            p.pause()
            holder.tvPlayState.text = "▶"
            holder.tvPlayState.visibility = android.view.View.VISIBLE
        } else {
            p.play()
            holder.tvPlayState.visibility = android.view.View.GONE
        }
    }

    /**
     * Fetches the next PAGE_SIZE videos, anchored at the initial post. currentOffset is captured
     * before the call so the callback knows whether it holds the first page, which must reconcile
     * the seeded item, or a later one.
     */
    private fun loadMoreVideos() {
        if (isLoadingFeed || !hasMoreFeed || currentUserId < 0) return
        isLoadingFeed = true
        val startId = if (initialPostId > 0) initialPostId else 0
        val currentOffset = feedOffset

        RetrofitClient.getInstance().getVideosFeed(currentUserId, startId, PAGE_SIZE, currentOffset)
            .enqueue(object : Callback<PostsResponse> {
                override fun onResponse(call: Call<PostsResponse>, response: Response<PostsResponse>) {
                    isLoadingFeed = false
                    if (response.isSuccessful && response.body() != null) {
                        val fetched = response.body()!!.posts

                        if (currentOffset == 0) {
                            if (fetched.isEmpty()) {
                                hasMoreFeed = false
                                return
                            }

                            var itemsToAdd = fetched

                            // If seeded item exists at position 0, update it but don't duplicate
                            if (startId > 0 && videos.isNotEmpty() && fetched.first().id == startId) {
                                videos[0] = fetched.first()
                                adapter.notifyItemChanged(0, "PAYLOAD_METADATA")
                                if (isCommentsOpen && activePosition == 0 && activeCommentsPostId == videos[0].id) {
                                    bindCommentInputState(videos[0])
                                } else if (openCommentsOnStart) {
                                    openCommentsOnStart = false
                                    openCommentsPanelFor(videos[0])
                                }
                                itemsToAdd = fetched.drop(1)
                            } else if (videos.isEmpty()) {
                                videos.addAll(fetched)
                                adapter.notifyDataSetChanged()
                                recycler.post { playVideoAt(0) }
                                if (!isGuestMode) OfflineStore.saveVideosFeed(this@FullScreenVideoActivity, currentUserId, videos)
                                feedOffset += fetched.size
                                if (fetched.size < PAGE_SIZE) hasMoreFeed = false
                                return
                            }

                            // Deduplicate before appending
                            val existingIds = videos.map { it.id }.toSet()
                            val newItems = itemsToAdd.filter { it.id !in existingIds }

                            if (newItems.isNotEmpty()) {
                                val startIndex = videos.size
                                videos.addAll(newItems)
                                adapter.notifyItemRangeInserted(startIndex, newItems.size)
                            }

                            // Guests never write the feed cache. For signed-in users the whole
                            // current list is saved after each page.
                            if (!isGuestMode) OfflineStore.saveVideosFeed(this@FullScreenVideoActivity, currentUserId, videos)
                            feedOffset += fetched.size
                            if (fetched.size < PAGE_SIZE) hasMoreFeed = false

                        } else {
                            // Scroll-down: hard stop if server returns nothing
                            if (fetched.isEmpty()) {
                                hasMoreFeed = false
                                return
                            }

                            val existingIds = videos.map { it.id }.toSet()
                            val newItems = fetched.filter { it.id !in existingIds }

                            if (newItems.isNotEmpty()) {
                                val startIndex = videos.size
                                videos.addAll(newItems)
                                adapter.notifyItemRangeInserted(startIndex, newItems.size)
                            }

                            if (!isGuestMode) OfflineStore.saveVideosFeed(this@FullScreenVideoActivity, currentUserId, videos)
                            feedOffset += fetched.size
                            if (fetched.size < PAGE_SIZE) hasMoreFeed = false
                        }

                    } else if (!isGuestMode && OfflineStore.isServerUnavailableCode(response.code())) {
                        appendCachedOfflineVideos()
                    }
                }

                // Network failures also fall back for signed-in users; guests keep only what they
                // already have.
                override fun onFailure(call: Call<PostsResponse>, t: Throwable) {
                    isLoadingFeed = false
                    if (!isGuestMode) appendCachedOfflineVideos()
                }
            })
    }

    /**
     * Stops further paging, then appends only cached feed posts that aren't listed yet and whose
     * video OfflineStore reports as cached.
     */
    private fun appendCachedOfflineVideos() {
        hasMoreFeed = false
        val existingIds = videos.map { it.id }.toSet()
        val cached = OfflineStore.getCachedVideosFeed(this, currentUserId).filter { post ->
            post.id !in existingIds && !post.video_url.isNullOrEmpty() &&
                    OfflineStore.isVideoCached(this, post.video_url!!)
        }
        if (cached.isNotEmpty()) {
            val startIndex = videos.size
            videos.addAll(cached)
            adapter.notifyItemRangeInserted(startIndex, cached.size)
        }
    }

    /**
     * Each tap sends the same toggle request. The local state flips only once the outcome is
     * known: on success, or on a server-unavailable code or network failure, where the toggle is
     * also queued for later. Other error codes change nothing.
     */
    private fun toggleLike(post: Post, position: Int) {
        if (!GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_like))) return
        if (post.id <= 0 || currentUserId <= 0) return

        // Finds the post by id when it runs, since the list may have shifted while the request was
        // out, and flips from the list's current state. Example: liked with 5 likes becomes
        // unliked with 4; unliked with a null count becomes liked with 1; the count never drops
        // below 0.
        val applyLocalLike = {
            val idx = videos.indexOfFirst { it.id == post.id }
            if (idx >= 0) {
                val old = videos[idx]
                val nowLiked = !(old.is_liked_by_me == true)
                val newLikes = if (nowLiked) (old.likes_count ?: 0) + 1
                else maxOf(0, (old.likes_count ?: 0) - 1)
                videos[idx] = old.copy(likes_count = newLikes, is_liked_by_me = nowLiked)
                OfflineStore.updateCachedPostLike(this, currentUserId, post.id, nowLiked, newLikes)
                adapter.notifyItemChanged(idx, "PAYLOAD_METADATA")
            }
        }

        RetrofitClient.getInstance()
            .toggleLike(post.id, LikeRequest(currentUserId, post.id))
            .enqueue(object : Callback<LikeResponse> {
                override fun onResponse(call: Call<LikeResponse>, response: Response<LikeResponse>) {
                    if (response.isSuccessful) {
                        applyLocalLike()
                    } else if (OfflineStore.isServerUnavailableCode(response.code())) {
                        applyLocalLike()
                        OfflineStore.enqueueLikeToggle(this@FullScreenVideoActivity, currentUserId, post.id)
                    }
                }
                override fun onFailure(call: Call<LikeResponse>, t: Throwable) {
                    if (OfflineStore.isNetworkOrServerDown(t)) {
                        applyLocalLike()
                        OfflineStore.enqueueLikeToggle(this@FullScreenVideoActivity, currentUserId, post.id)
                    }
                }
            })
    }

    /**
     * Playback pauses with the activity and resumes only if some item owns the player. onDestroy
     * releases the player and nulls the field, so later calls such as playVideoAt return early.
     */
    override fun onPause() { super.onPause(); exoPlayer?.pause() }
    override fun onResume() { super.onResume(); if (activePosition != -1) exoPlayer?.play() }
    override fun onDestroy() { exoPlayer?.release(); exoPlayer = null; super.onDestroy() }

    /**
     * A double tap only likes, never unlikes: an already liked post is ignored, and the local
     * update checks is_liked_by_me again. Both callbacks clear the in-flight id before anything
     * else, which lets the next double tap through.
     */
    private fun likeFromDoubleTap(post: Post, position: Int) {
        if (!GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_like))) return
        if (post.id <= 0 || currentUserId <= 0) return
        if (post.is_liked_by_me == true) return
        if (!doubleTapLikingPostIds.add(post.id)) return

        // Unlike toggleLike, this update uses the position passed in and applies only while that
        // position is still in range.
        val applyLocalLikeOnly = {
            if (position in videos.indices) {
                val old = videos[position]
                if (old.is_liked_by_me != true) {
                    val newLikes = (old.likes_count ?: 0) + 1
                    videos[position] = old.copy(likes_count = newLikes, is_liked_by_me = true)
                    OfflineStore.updateCachedPostLike(this, currentUserId, post.id, true, newLikes)
                    adapter.notifyItemChanged(position, "PAYLOAD_METADATA")
                }
            }
        }

        RetrofitClient.getInstance()
            .toggleLike(post.id, LikeRequest(currentUserId, post.id))
            .enqueue(object : Callback<LikeResponse> {
                override fun onResponse(call: Call<LikeResponse>, response: Response<LikeResponse>) {
                    doubleTapLikingPostIds.remove(post.id)
                    when {
                        response.isSuccessful -> applyLocalLikeOnly()
                        OfflineStore.isServerUnavailableCode(response.code()) -> {
                            applyLocalLikeOnly()
                            OfflineStore.enqueueLikeToggle(this@FullScreenVideoActivity, currentUserId, post.id)
                        }
                    }
                }
                override fun onFailure(call: Call<LikeResponse>, t: Throwable) {
                    doubleTapLikingPostIds.remove(post.id)
                    if (OfflineStore.isNetworkOrServerDown(t)) {
                        applyLocalLikeOnly()
                        OfflineStore.enqueueLikeToggle(this@FullScreenVideoActivity, currentUserId, post.id)
                    }
                }
            })
    }

    /**
     * Opens the panel for post or, if it is already open, switches it to post. Any reply in
     * progress and any draft text are dropped.
     */
    fun openCommentsPanelFor(post: Post) {
        if (post.id <= 0) return
        val wasOpen = isCommentsOpen
        isCommentsOpen = true
        activeCommentsPostId = post.id
        replyingToComment = null

        layoutVideoReplyingTo.visibility = View.GONE
        etVideoCommentInput.text.clear()
        etVideoCommentInput.hint = getString(R.string.comments_write_hint)

        // The layout splits only on the first open: the video stage gets 36% of the height and the
        // panel 64%. Items are rebound so the adapter's compact mode applies, and the list is
        // scrolled back to keep the active item in view.
        if (!wasOpen) {
            (videoStageContainer.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0
                weight = 0.36f
            }.also { videoStageContainer.layoutParams = it }

            (videoCommentsPanel.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0
                weight = 0.64f
            }.also { videoCommentsPanel.layoutParams = it }

            videoCommentsPanel.visibility = View.VISIBLE
            adapter.notifyItemRangeChanged(0, videos.size, "PAYLOAD_METADATA")

            if (activePosition in 0 until videos.size) {
                recycler.post { recycler.scrollToPosition(activePosition) }
            }
        }

        // The title starts from the post's own count and is replaced by the loaded list size once
        // reloadPanelComments returns.
        tvVideoCommentsTitle.text = getString(R.string.comments_title_count, post.comments_count ?: 0)
        setupVideoCommentsRecycler(post)
        bindCommentInputState(post)

        // Signed-in users see cached comments at once; reloadPanelComments then replaces them with
        // the server's list.
        commentsList.clear()
        if (!isGuestMode) {
            val c = OfflineStore.getCachedComments(this, post.id)
            if (c.isNotEmpty()) commentsList.addAll(c)
        }
        commentsAdapter.updateComments(commentsList)
        tvVideoNoComments.visibility = if (commentsList.isEmpty()) View.VISIBLE else View.GONE

        reloadPanelComments(post.id)
    }

    /**
     * Undoes openCommentsPanelFor: hides the emoji bar and keyboard, collapses the panel to weight
     * 0, gives the stage the full height, and rebinds items out of compact mode. Calling it while
     * closed does nothing.
     */
    private fun closeCommentsPanel() {
        if (!isCommentsOpen) return

        isCommentsOpen = false
        activeCommentsPostId = -1
        replyingToComment = null

        scrollVideoEmojiBar.visibility = View.GONE
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(etVideoCommentInput.windowToken, 0)

        videoCommentsPanel.visibility = View.GONE
        (videoCommentsPanel.layoutParams as LinearLayout.LayoutParams).apply {
            height = 0
            weight = 0f
        }.also { videoCommentsPanel.layoutParams = it }

        (videoStageContainer.layoutParams as LinearLayout.LayoutParams).apply {
            height = 0
            weight = 1f
        }.also { videoStageContainer.layoutParams = it }

        adapter.notifyItemRangeChanged(0, videos.size, "PAYLOAD_METADATA")

        if (activePosition in 0 until videos.size) {
            recycler.post { recycler.scrollToPosition(activePosition) }
        }
    }

    /**
     * The layout manager is set only once, while the adapter is replaced on every call. Edit,
     * delete, hide and react each reload the panel from the server on success and show a toast on
     * connection failure.
     */
    private fun setupVideoCommentsRecycler(post: Post) {
        if (recyclerVideoComments.layoutManager == null) {
            recyclerVideoComments.layoutManager = LinearLayoutManager(this)
        }

        // A new adapter is built on every open, because postOwnerId and every callback capture
        // this post.
        commentsAdapter = CommentsAdapter(
            comments = commentsList,
            currentUserId = currentUserId,
            postOwnerId = post.user_id,
            onReply = { c ->
                if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_reply))) {
                    // Replies still check the post's can_comment flag and show the server's reason
                    // when one is given.
                    if (post.can_comment == false) {
                        Toast.makeText(this, post.comment_restriction_reason ?: getString(R.string.pd_comment_restricted), Toast.LENGTH_SHORT).show()
                    } else {
                        replyingToComment = c
                        layoutVideoReplyingTo.visibility = View.VISIBLE
                        tvVideoReplyingTo.text = getString(R.string.pd_replying_to, c.username)
                        etVideoCommentInput.hint = getString(R.string.pd_write_reply_hint, c.username)
                        etVideoCommentInput.requestFocus()
                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.showSoftInput(etVideoCommentInput, InputMethodManager.SHOW_IMPLICIT)
                    }
                }
            },
            onEdit = { c ->
                val input = EditText(this).apply {
                    setText(c.content)
                    minLines = 2
                    setPadding(32, 32, 32, 32)
                }
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.pd_edit_comment_title))
                    .setView(input)
                    .setPositiveButton(getString(R.string.common_save)) { _, _ ->
                        val txt = input.text.toString().trim()
                        // Blank edits are dropped without a request. An error response is silent;
                        // only a connection failure shows a toast.
                        if (txt.isNotEmpty()) {
                            RetrofitClient.getInstance().editComment(c.id, EditCommentRequest(currentUserId, txt))
                                .enqueue(object : Callback<BaseResponse> {
                                    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                                        if (response.isSuccessful) reloadPanelComments(post.id)
                                    }
                                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                                        Toast.makeText(this@FullScreenVideoActivity, getString(R.string.common_server_conn_err_msg), Toast.LENGTH_SHORT).show()
                                    }
                                })
                        }
                    }
                    .setNegativeButton(getString(R.string.common_cancel), null)
                    .show()
            },
            onDelete = { c ->
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.pd_del_comment_title))
                    .setMessage(getString(R.string.pd_del_comment_msg))
                    .setPositiveButton(getString(R.string.common_delete)) { _, _ ->
                        RetrofitClient.getInstance().deleteComment(c.id, currentUserId)
                            .enqueue(object : Callback<BaseResponse> {
                                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                                    if (response.isSuccessful) reloadPanelComments(post.id)
                                }
                                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                                    Toast.makeText(this@FullScreenVideoActivity, getString(R.string.common_server_conn_err_msg), Toast.LENGTH_SHORT).show()
                                }
                            })
                    }
                    .setNegativeButton(getString(R.string.common_cancel), null)
                    .show()
            },
            onHide = { c ->
                RetrofitClient.getInstance().hideComment(c.id, currentUserId)
                    .enqueue(object : Callback<BaseResponse> {
                        override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                            if (response.isSuccessful) reloadPanelComments(post.id)
                        }
                        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                            Toast.makeText(this@FullScreenVideoActivity, getString(R.string.common_server_conn_err_msg), Toast.LENGTH_SHORT).show()
                        }
                    })
            },
            onUserClick = { c ->
                if (c.user_id > 0) {
                    exoPlayer?.pause()
                    val intent = Intent(this, UserProfileActivity::class.java)
                    intent.putExtra("USER_ID", c.user_id)
                    startActivity(intent)
                }
            },
            onReact = { c, em ->
                // ── Guard: prevent guests from reacting to comments ──────────
                if (GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_react_comments))) {
                    RetrofitClient.getInstance()
                        .reactToComment(c.id, ReactCommentRequest(currentUserId, em))
                        .enqueue(object : Callback<ReactCommentResponse> {
                            override fun onResponse(call: Call<ReactCommentResponse>, response: Response<ReactCommentResponse>) {
                                if (response.isSuccessful) reloadPanelComments(post.id)
                            }
                            override fun onFailure(call: Call<ReactCommentResponse>, t: Throwable) {
                                Toast.makeText(this@FullScreenVideoActivity, getString(R.string.common_server_conn_err_msg), Toast.LENGTH_SHORT).show()
                            }
                        })
                }
            },
            onLikesCountClick = { c ->
                val cnt = if (c.likes_count > 0) c.likes_count else c.reactions.sumOf { it.count }
                PostLikesHelper.showCommentLikesSheet(this, c.id, currentUserId, cnt)
            }
        )

        recyclerVideoComments.adapter = commentsAdapter
    }

    /**
     * Picks one of three states for the input area: a guest banner that asks for sign-in when
     * tapped, a restriction message when can_comment is false, or the working input bar. The click
     * listeners capture post, so they are rebound on every call.
     */
    private fun bindCommentInputState(post: Post) {
        if (isGuestMode) {
            layoutVideoCommentInputBar.visibility = View.GONE
            tvVideoCommentRestricted.visibility = View.VISIBLE
            tvVideoCommentRestricted.text = getString(
                R.string.fv_guest_banner_fmt,
                LocaleHelper.resolveGuestAccountName(this, GuestAuthHelper.guestAccountName)
            )
            tvVideoCommentRestricted.setOnClickListener {
                GuestAuthHelper.requireAuth(this, getString(R.string.guest_reason_comment_add))
            }
            return
        }

        if (post.can_comment == false) {
            layoutVideoCommentInputBar.visibility = View.GONE
            tvVideoCommentRestricted.visibility = View.VISIBLE
            tvVideoCommentRestricted.setOnClickListener(null)
            tvVideoCommentRestricted.text = post.comment_restriction_reason
                ?: getString(R.string.pd_comment_unavailable)
            return
        } else {
            layoutVideoCommentInputBar.visibility = View.VISIBLE
            tvVideoCommentRestricted.visibility = View.GONE

            // Emojis
            if (layoutVideoEmojiRow.childCount == 0) {
                val defaultEmojis = listOf("😂", "😮", "😍", "😢", "👏", "🔥", "🙌", "❤️")
                for (em in defaultEmojis) {
                    val tv = TextView(this).apply {
                        text = em
                        textSize = 22f
                        setPadding(16, 6, 16, 6)
                        setOnClickListener {
                            val pos = etVideoCommentInput.selectionStart.coerceAtLeast(0)
                            etVideoCommentInput.text.insert(pos, em)
                        }
                    }
                    layoutVideoEmojiRow.addView(tv)
                }
            }

            btnVideoToggleEmoji.setOnClickListener {
                scrollVideoEmojiBar.visibility =
                    if (scrollVideoEmojiBar.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }

            btnVideoCancelReply.setOnClickListener {
                replyingToComment = null
                layoutVideoReplyingTo.visibility = View.GONE
                etVideoCommentInput.hint = getString(R.string.comments_write_hint)
            }

            btnVideoSendComment.setOnClickListener {
                val txt = etVideoCommentInput.text.toString().trim()
                // The post id check stops a send from a listener bound to a post the panel has
                // since left. The button stays disabled until a callback returns, which prevents
                // double posts.
                if (txt.isNotEmpty() && activeCommentsPostId == post.id) {
                    btnVideoSendComment.isEnabled = false
                    // Read now, so a reply started while the request is out doesn't change what
                    // this request was.
                    val target = replyingToComment
                    val cb = object : Callback<BaseResponse> {
                        override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                            btnVideoSendComment.isEnabled = true
                            if (response.isSuccessful) {
                                etVideoCommentInput.text.clear()
                                replyingToComment = null
                                layoutVideoReplyingTo.visibility = View.GONE
                                etVideoCommentInput.hint = getString(R.string.comments_write_hint)
                                reloadPanelComments(post.id)
                            } else {
                                Toast.makeText(this@FullScreenVideoActivity, getString(R.string.common_action_failed), Toast.LENGTH_SHORT).show()
                            }
                        }
                        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                            btnVideoSendComment.isEnabled = true
                            Toast.makeText(this@FullScreenVideoActivity, getString(R.string.common_server_conn_err_msg), Toast.LENGTH_SHORT).show()
                        }
                    }
                    // A reply is sent against the target comment's id; otherwise a top-level
                    // comment is added to the post.
                    if (target != null) {
                        RetrofitClient.getInstance()
                            .replyComment(target.id, ReplyCommentRequest(currentUserId, txt, target.id))
                            .enqueue(cb)
                    } else {
                        RetrofitClient.getInstance()
                            .addComment(post.id, AddCommentRequest(currentUserId, post.id, txt))
                            .enqueue(cb)
                    }
                }
            }
        }
    }

    /**
     * Guests ask with viewer id 0. The post's comments_count is set to the size of the fetched
     * list. The panel is updated only if it is still open on this post, so a late response for an
     * earlier post is dropped. Failures are ignored and the current list stays.
     */
    fun reloadPanelComments(postId: Int) {
        val viewerId = if (isGuestMode) 0 else currentUserId
        RetrofitClient.getInstance().getComments(postId, viewerId)
            .enqueue(object : Callback<CommentsResponse> {
                override fun onResponse(call: Call<CommentsResponse>, response: Response<CommentsResponse>) {
                    if (response.isSuccessful && response.body() != null) {
                        val fetched = response.body()!!.comments
                        if (!isGuestMode) OfflineStore.saveComments(this@FullScreenVideoActivity, postId, fetched)

                        val vIdx = videos.indexOfFirst { it.id == postId }
                        if (vIdx >= 0 && (videos[vIdx].comments_count ?: 0) != fetched.size) {
                            videos[vIdx] = videos[vIdx].copy(comments_count = fetched.size)
                            adapter.notifyItemChanged(vIdx, "PAYLOAD_METADATA")
                        }

                        if (isCommentsOpen && activeCommentsPostId == postId) {
                            commentsList.clear()
                            commentsList.addAll(fetched)
                            commentsAdapter.updateComments(commentsList)
                            tvVideoNoComments.visibility = if (commentsList.isEmpty()) View.VISIBLE else View.GONE
                            tvVideoCommentsTitle.text = getString(R.string.comments_title_count, commentsList.size)
                        }
                    }
                }
                override fun onFailure(call: Call<CommentsResponse>, t: Throwable) {}
            })
    }

    /**
     * Removes every video by targetUserId and closes the activity when none remain.
     */
    fun removeVideosByUser(targetUserId: Int) {
        val wasActive = activePosition in videos.indices && videos[activePosition].user_id == targetUserId
        val activePost = videos.getOrNull(activePosition)
        videos.removeAll { it.user_id == targetUserId }
        adapter.notifyDataSetChanged()

        if (videos.isEmpty()) {
            finish()
            return
        }

        // A remaining active video keeps playing at its new index. Otherwise the old index is
        // clamped to the shrunk list. Example: active at 5 with 3 videos left plays index 2.
        val keptPos = videos.indexOfFirst { it === activePost }
        val nextPos = if (keptPos >= 0) keptPos else activePosition.coerceIn(0, videos.size - 1)
        // Reset because the old index may now point at a different post, so playVideoAt finds no
        // previous holder to clear.
        activePosition = -1
        recycler.post {
            recycler.scrollToPosition(nextPos)
            playVideoAt(nextPos)
            // The panel is switched only when the active video was one of the removed ones.
            if (isCommentsOpen && wasActive) {
                openCommentsPanelFor(videos[nextPos])
            }
        }
    }

    /**
     * On success the author's videos are removed first. The undo snackbar appears only if videos
     * remain; otherwise removeVideosByUser has already finished the activity, so a toast is used.
     * Undo sends only the unmark request and reports its failure.
     */
    private fun markVideoUserNotInterested(post: Post) {
        if (post.user_id <= 0 || currentUserId <= 0) return
        RetrofitClient.getInstance().markNotInterested(post.user_id, currentUserId)
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    if (response.isSuccessful) {
                        removeVideosByUser(post.user_id)
                        if (videos.isNotEmpty()) {
                            Snackbar.make(findViewById(R.id.rootFullScreenVideo), getString(R.string.fv_hidden_videos_fmt, post.username), Snackbar.LENGTH_LONG)
                                .setAction(getString(R.string.common_undo)) {
                                    RetrofitClient.getInstance().unmarkNotInterested(post.user_id, currentUserId)
                                        .enqueue(object : Callback<BaseResponse> {
                                            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                                                if (!response.isSuccessful) {
                                                    Toast.makeText(this@FullScreenVideoActivity, getString(R.string.common_action_failed), Toast.LENGTH_SHORT).show()
                                                }
                                            }
                                            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                                                Toast.makeText(this@FullScreenVideoActivity, getString(R.string.common_server_conn_err_msg), Toast.LENGTH_SHORT).show()
                                            }
                                        })
                                }.show()
                        } else {
                            Toast.makeText(this@FullScreenVideoActivity, getString(R.string.fv_hidden_videos_fmt, post.username), Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // The error body is parsed as JSON and its detail field is shown. A
                        // missing field or a body that isn't JSON falls back to the generic
                        // message.
                        val errBody = response.errorBody()?.string() ?: ""
                        val msg = try {
                            org.json.JSONObject(errBody).optString("detail", getString(R.string.common_action_failed))
                        } catch (_: Exception) { getString(R.string.common_action_failed) }
                        Toast.makeText(this@FullScreenVideoActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    Toast.makeText(this@FullScreenVideoActivity, getString(R.string.common_server_conn_err_msg), Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * On success every listed video by that author is marked as not followed and the whole list is
     * rebound. Failures are silent.
     */
    private fun unfollowVideoAuthor(post: Post) {
        RetrofitClient.getInstance().unfollowUser(post.user_id, currentUserId)
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    if (response.isSuccessful) {
                        for (i in videos.indices) {
                            if (videos[i].user_id == post.user_id) {
                                videos[i] = videos[i].copy(is_following = false)
                            }
                        }
                        adapter.notifyDataSetChanged()
                        Toast.makeText(this@FullScreenVideoActivity, getString(R.string.post_unfollowed), Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {}
            })
    }

    private fun showReportVideoDialog(post: Post) {
        val reasons = arrayOf(
            getString(R.string.post_report_reason_1),
            getString(R.string.post_report_reason_2),
            getString(R.string.post_report_reason_3),
            getString(R.string.post_report_reason_4),
            getString(R.string.post_report_reason_5)
        )
        // The first reason is preselected, so the index starts at 0.
        var selectedIdx = 0

        val container = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(48, 24, 48, 8)
        }

        val rgReasons = android.widget.RadioGroup(this)
        for ((idx, txt) in reasons.withIndex()) {
            val rb = android.widget.RadioButton(this).apply {
                id = View.generateViewId()
                text = txt
                isChecked = (idx == 0)
            }
            rgReasons.addView(rb)
        }
        // RadioButton ids are generated, so the checked id is mapped back to its child index,
        // which lines up with reasons.
        rgReasons.setOnCheckedChangeListener { group, checkedId ->
            for (c in 0 until group.childCount) {
                if (group.getChildAt(c).id == checkedId) { selectedIdx = c; break }
            }
        }

        val etDetails = EditText(this).apply {
            hint = getString(R.string.post_report_details_hint)
            minLines = 2
        }

        container.addView(rgReasons)
        container.addView(etDetails)

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.fv_report_video_title))
            .setView(container)
            .setPositiveButton(getString(R.string.post_report_send_btn)) { _, _ ->
                val details = etDetails.text.toString().trim().takeIf { it.isNotEmpty() }
                // Blank details are sent as null. Success shows nothing; only failures are
                // reported.
                RetrofitClient.getInstance()
                    .reportPost(post.id, ReportRequest(currentUserId, reasons[selectedIdx], details))
                    .enqueue(object : Callback<BaseResponse> {
                        override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                            if (!response.isSuccessful) {
                                Toast.makeText(this@FullScreenVideoActivity, getString(R.string.common_action_failed), Toast.LENGTH_SHORT).show()
                            }
                        }
                        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                            Toast.makeText(this@FullScreenVideoActivity, getString(R.string.common_server_conn_err_msg), Toast.LENGTH_SHORT).show()
                        }
                    })
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }

    /**
     * Asks for confirmation, then on success removes the author's videos the same way as
     * not-interested does, but with no undo.
     */
    private fun confirmBlockVideoUser(post: Post) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.fv_block_title_fmt, post.username))
            .setMessage(getString(R.string.fv_block_msg))
            .setPositiveButton(getString(R.string.fv_block_btn)) { _, _ ->
                RetrofitClient.getInstance()
                    .blockUserGlobal(post.user_id, currentUserId)
                    .enqueue(object : Callback<BaseResponse> {
                        override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                            if (response.isSuccessful) {
                                removeVideosByUser(post.user_id)
                            } else {
                                Toast.makeText(this@FullScreenVideoActivity, getString(R.string.common_action_failed), Toast.LENGTH_SHORT).show()
                            }
                        }
                        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                            Toast.makeText(this@FullScreenVideoActivity, getString(R.string.common_server_conn_err_msg), Toast.LENGTH_SHORT).show()
                        }
                    })
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }
}
