/*
 * Runs a full-screen story viewer over the shared StorySessionStore.groups list, using a group
 * index and a story index to pick the story on screen. Each index change goes through
 * renderCurrentStory, which stops the old tick and player, rebuilds the segment bars and media
 * views, and restarts a 60 ms main-thread tick. That tick fills the current bar from elapsed time
 * for text and image stories, or from the player position for videos. goNext and goPrev move
 * within a group, then across groups, and goNext can fetch another feed page before closing.
 * Likes, reactions, comments, views, deletion and reports are Retrofit calls whose callbacks get
 * this activity; every sheet or dialog pauses playback and resumes it on dismiss.
 */
package com.alvitra.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog

import de.hdodenhof.circleimageview.CircleImageView

import kotlin.jvm.internal.Ref
import kotlin.math.abs

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Keeps the viewer's position and playback state in mutable fields, so the tick, the gestures and
 * the network callbacks all read the same group and story indices.
 */
class StoryViewerActivity : SelaBaseActivity() {

    private lateinit var segContainer: LinearLayout
    private lateinit var svTextBg: LinearLayout
    private lateinit var tvSvBodyText: TextView
    private lateinit var imgSvMedia: ImageView
    private lateinit var playerSvVideo: PlayerView
    private lateinit var tvSvCaption: TextView
    private lateinit var imgSvAvatar: CircleImageView
    private lateinit var tvSvUsername: TextView
    private lateinit var tvSvTime: TextView
    private lateinit var btnAddMore: TextView
    private lateinit var btnMute: TextView
    private lateinit var btnPause: TextView
    private lateinit var btnDelete: TextView
    private lateinit var btnReport: TextView
    private lateinit var btnLike: TextView
    private lateinit var btnReactPick: TextView
    private lateinit var btnLikesCount: TextView
    private lateinit var btnComments: TextView
    private lateinit var btnViews: TextView
    private lateinit var videoSeekRow: LinearLayout
    private lateinit var sbVideo: SeekBar


    /**
     * Outlives individual stories: each new ExoPlayer built in renderCurrentStory starts with the
     * volume that matches this flag.
     */
    private var isMuted = false
    /**
     * Checked by tickRunnable on every tick; while true, timed stories stop accumulating elapsedMs
     * and the player's playWhenReady is false.
     */
    private var isPaused = false


    /**
     * Holds at most one player at a time; releasePlayer drops it before any new one is built, so
     * moving between stories does not leave old decoders running.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Kept so a second picker or onDestroy can dismiss an open popup; the popup's dismiss listener
     * sets it back to null.
     */
    private var reactionPopup: PopupWindow? = null

    /**
     * Blocks overlapping page requests when goNext is triggered again, for example by the tick or
     * a swipe, while a feed request is still in flight.
     */
    private var isFetchingNextFeedPage = false

    /**
     * Index into StorySessionStore.groups; it is not range-checked on write, which is why
     * currentGroup returns null for out-of-range values.
     */
    internal var groupIdx      = 0
    internal var storyIdx      = 0
    /**
     * Only a viewer opened with FROM_FEED may load more groups from the server when the last
     * loaded group ends.
     */
    private var openedFromFeed = false
    /**
     * -1 means no stored user; onCreate closes the viewer for any id of zero or below.
     */
    private var currentUserId = -1
    /**
     * Bound to the main looper, so the tick and the delayed sheet openers run on the UI thread
     * next to the view updates.
     */
    private val handler       = Handler(Looper.getMainLooper())
    /**
     * Display time for a text or image story; renderCurrentStory sets 6500 ms for text and 6000 ms
     * for images, and other types keep the previous value.
     */
    private var durationMs    = 6000L
    private var elapsedMs     = 0L
    /**
     * Wall-clock time of the last tick; the gap since it is what gets added to elapsedMs.
     */
    private var lastTickMs    = 0L
    /**
     * One bar per story in the current group, in story order, so storyIdx is also the index of the
     * bar that fills.
     */
    private val segBars       = mutableListOf<ProgressBar>()

    /**
     * Re-posts itself every 60 ms until a timed story runs out or the callbacks are removed; it
     * returns without re-posting if no current story exists.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            // A null story stops the loop, because the return skips the postDelayed at the end.
            val st = currentStory() ?: return
            if (!isPaused) {
                // Video progress is read from the player, so the video's end comes from the player
                // listener's STATE_ENDED and not from this tick.
                if (st.story_type == "video") {
                    val p = exoPlayer
                    if (p != null && p.duration > 0) {
                        // Example: position 15000 ms of a 60000 ms clip gives 1500000 / 60000 = 25
                        // percent, shown on both the segment bar and the seek bar.
                        val pct = ((p.currentPosition * 100L) / p.duration).toInt().coerceIn(0,100)
                        segBars.getOrNull(storyIdx)?.progress = pct
                        sbVideo.progress = pct
                    }
                } else {
                    // Measures real time between ticks instead of assuming 60 ms, so late posts
                    // still advance the bar correctly.
                    val now = System.currentTimeMillis()
                    // The coerce keeps a backwards clock change from reducing the elapsed time.
                    elapsedMs += (now - lastTickMs).coerceAtLeast(0)
                    lastTickMs = now
                    // Example: 3000 ms elapsed of a 6000 ms image gives 50; the coerce caps the
                    // bar at 100 once time passes the duration.
                    val pct = ((elapsedMs * 100L) / durationMs).toInt().coerceIn(0,100)
                    segBars.getOrNull(storyIdx)?.progress = pct
                    // goNext re-renders and posts a fresh tick, so this run must return instead of
                    // posting a second copy.
                    if (elapsedMs >= durationMs) { goNext(); return }
                }
            } else { lastTickMs = System.currentTimeMillis() }
            handler.postDelayed(this, 60L)
        }
    }

    /**
     * Reads the start position from the intent, binds the views, wires controls and gestures, then
     * shows the first story; closes at once when there is nothing to show or no user.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor     = Color.parseColor("#0B1120")
        window.navigationBarColor = Color.parseColor("#0F172A")
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars     = false
            isAppearanceLightNavigationBars = false
        }
        setContentView(R.layout.activity_story_viewer)
        // Sets up the Retrofit client with the application context before any call below uses
        // RetrofitClient.getInstance().
        RetrofitClient.init(applicationContext)

        // The same stored id is sent with every view, like, comment, follow, delete and report
        // request made by this screen.
        currentUserId = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE).getInt("USER_ID", -1)
        groupIdx       = intent.getIntExtra("GROUP_INDEX", 0)
        storyIdx       = intent.getIntExtra("STORY_INDEX", 0)
        openedFromFeed = intent.getBooleanExtra("FROM_FEED", false)

        // Finishing here happens before any lateinit view is assigned, which is why releasePlayer
        // checks isInitialized for playerSvVideo.
        if (StorySessionStore.groups.isEmpty() || currentUserId <= 0) { finish(); return }

        segContainer   = findViewById(R.id.svSegmentsContainer)
        svTextBg       = findViewById(R.id.svTextBg)
        tvSvBodyText   = findViewById(R.id.tvSvBodyText)
        imgSvMedia     = findViewById(R.id.imgSvMedia)
        playerSvVideo  = findViewById(R.id.playerSvVideo)
        tvSvCaption    = findViewById(R.id.tvSvCaption)
        imgSvAvatar    = findViewById(R.id.imgSvAvatar)
        tvSvUsername   = findViewById(R.id.tvSvUsername)
        tvSvTime       = findViewById(R.id.tvSvTime)
        btnAddMore     = findViewById(R.id.btnSvAddMore)
        btnMute        = findViewById(R.id.btnSvMute)
        btnPause       = findViewById(R.id.btnSvPause)
        btnDelete      = findViewById(R.id.btnSvDelete)
        btnReport      = findViewById(R.id.btnSvReport)
        btnLike        = findViewById(R.id.btnSvLike)
        btnReactPick   = findViewById(R.id.btnSvReactPick)
        btnLikesCount  = findViewById(R.id.btnSvLikesCount)
        btnComments    = findViewById(R.id.btnSvComments)
        btnViews       = findViewById(R.id.btnSvViews)
        videoSeekRow   = findViewById(R.id.svVideoSeekBarRow)
        sbVideo        = findViewById(R.id.sbSvVideo)

        val svTopOverlay = findViewById<View>(R.id.svTopOverlay)
        svTopOverlay.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.parseColor("#CC020617"), Color.parseColor("#66020617"), Color.TRANSPARENT)
        )
        // Local factories return a new drawable for each call, so each view gets its own
        // background object.
        fun circleBtnBg(): GradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL; setColor(Color.parseColor("#33FFFFFF"))
        }
        fun arrowBtnBg(): GradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL; setColor(Color.parseColor("#880F172A")); setStroke(2, Color.parseColor("#38FFFFFF"))
        }
        val btnClose     = findViewById<TextView>(R.id.btnSvClose)
        val btnNext      = findViewById<TextView>(R.id.btnSvNextStory)
        val btnPrev      = findViewById<TextView>(R.id.btnSvPrevStory)

        listOf(btnAddMore, btnMute, btnPause, btnReport, btnClose).forEach { it.background = circleBtnBg() }
        btnDelete.background  = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor("#B8DC2626")) }
        btnNext.background    = arrowBtnBg(); btnPrev.background = arrowBtnBg()
        tvSvCaption.background = GradientDrawable().apply { cornerRadius = 28f; setColor(Color.parseColor("#B80F172A")) }
        fun pillBg() = GradientDrawable().apply { cornerRadius = 40f; setColor(Color.parseColor("#24FFFFFF")) }
        btnLikesCount.background = pillBg(); btnComments.background = pillBg(); btnViews.background = pillBg()

        btnClose.setOnClickListener { finish() }
        btnNext.setOnClickListener { goNext() }
        btnPrev.setOnClickListener { goPrev() }
        btnPause.setOnClickListener { setPaused(!isPaused) }
        // Changes the live player at once; later players read isMuted when they are built in
        // renderCurrentStory.
        btnMute.setOnClickListener { isMuted = !isMuted; exoPlayer?.volume = if (isMuted) 0f else 1f; btnMute.text = if (isMuted) "🔇" else "🔊" }
        // Closes the viewer after opening the story creator, so coming back does not land on this
        // viewer.
        btnAddMore.setOnClickListener { startActivity(Intent(this, CreateStoryActivity::class.java)); finish() }
        findViewById<LinearLayout>(R.id.svUserHeaderClick).setOnClickListener {
            val g = currentGroup() ?: return@setOnClickListener
            val intent = Intent(this, UserProfileActivity::class.java)
            intent.putExtra("USER_ID", g.user_id)
            startActivity(intent)
        }
        // Seeks back 5 seconds, clamped at 0 so a seek from 3000 ms goes to 0.
        findViewById<TextView>(R.id.btnSvSeekBack5).setOnClickListener { exoPlayer?.let { it.seekTo((it.currentPosition - 5000L).coerceAtLeast(0)) } }
        // Skipped while the duration is unknown (0 or less); otherwise the target is clamped to
        // the end of the clip.
        findViewById<TextView>(R.id.btnSvSeekFwd5).setOnClickListener { exoPlayer?.let { if (it.duration > 0) it.seekTo((it.currentPosition + 5000L).coerceAtMost(it.duration)) } }
        sbVideo.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only drags by the user seek; progress changes set by the tick are ignored.
                // Example: 40 on a 50000 ms clip seeks to 20000 ms.
                if (fromUser) exoPlayer?.let { if (it.duration > 0) it.seekTo((it.duration * progress) / 100L) }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        btnLike.setOnClickListener { toggleLike() }
        btnLike.setOnLongClickListener { showStoryReactionPicker(it); true }
        btnReactPick.setOnClickListener { showStoryReactionPicker(it) }
        btnLikesCount.setOnClickListener { openLikesSheet() }
        btnDelete.setOnClickListener { confirmDeleteStory() }
        btnReport.setOnClickListener { showReportDialog() }
        btnComments.setOnClickListener { openCommentsSheet() }
        btnViews.setOnClickListener { openViewsSheet() }

        // Horizontal swipes of more than 90 px navigate: a rightward fling calls goNext and a
        // leftward one calls goPrev.
        val gesture = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // If the first event is missing, dx becomes 0 and the fling is ignored.
                val dx = e2.x - (e1?.x ?: e2.x)
                if (abs(dx) > 90f) { if (dx > 0) goNext() else goPrev(); return true }
                return false
            }
        })
        // Passes every touch on the stage to the detector and returns false, so this listener does
        // not consume the event.
        findViewById<View>(R.id.svStage).setOnTouchListener { _, ev -> gesture.onTouchEvent(ev); false }

        // Must follow all view binding above, since rendering writes to those lateinit views.
        renderCurrentStory()

        // An AUTO_OPEN_SHEET extra of likes or comments opens that sheet after a 250 ms delay, and
        // only if the viewer has not started finishing.
        val autoSheet = intent.getStringExtra("AUTO_OPEN_SHEET") ?: ""
        if (autoSheet == "likes") {
            handler.postDelayed({ if (!isFinishing) openLikesSheet() }, 250)
        } else if (autoSheet == "comments") {
            handler.postDelayed({ if (!isFinishing) openCommentsSheet() }, 250)
        }
    }

    /**
     * Returns null for an out-of-range index instead of throwing, and callers treat null as a
     * reason to stop or close.
     */
    private fun currentGroup(): StoryGroup? = StorySessionStore.groups.getOrNull(groupIdx)
    /**
     * Null when the group is missing or storyIdx lies outside its stories list.
     */
    internal fun currentStory(): StoryItem?  = currentGroup()?.stories?.getOrNull(storyIdx)

    /**
     * Takes the story on screen out of its group once it is deleted or reported. An emptied group
     * leaves the session, and the viewer moves on or closes.
     */
    internal fun removeCurrentStory(group: StoryGroup) {
        // storyIdx still points at the story on screen here, since every navigation re-renders
        // after changing it.
        group.stories.removeAt(storyIdx)
        // Tells the launching screen that the shared story data changed, even if the viewer then
        // closes.
        setResult(Activity.RESULT_OK)

        // Drop the group once its last story is gone, then clamp the indices to what is left
        if (group.stories.isEmpty()) {
            StorySessionStore.groups.removeAt(groupIdx)
            if (StorySessionStore.groups.isEmpty()) {
                finish()
            } else {
                // Example: removing the last of 3 groups at index 2 leaves 2 groups, so the index
                // is clamped from 2 to 1.
                groupIdx = groupIdx.coerceAtMost(StorySessionStore.groups.size - 1)
                storyIdx = 0
                renderCurrentStory()
            }
        } else {
            storyIdx = storyIdx.coerceAtMost(group.stories.size - 1)
            renderCurrentStory()
        }
    }

    /**
     * Detaches the player from the view before releasing it, so the view never holds a released
     * player.
     */
    private fun releasePlayer() {
        // Guarded because onDestroy can run after onCreate finished before the view was bound.
        if (::playerSvVideo.isInitialized) playerSvVideo.player = null
        exoPlayer?.release()
        exoPlayer = null
    }

    /**
     * Rebuilds the whole screen for the current indices and closes the viewer when they point at
     * nothing. Each navigation method and removeCurrentStory calls this after changing groupIdx or
     * storyIdx.
     */
    internal fun renderCurrentStory() {
        // Stopping the old tick and player first keeps the old story's timer or ended event from
        // calling goNext during the new render.
        handler.removeCallbacks(tickRunnable)
        releasePlayer()

        val g = currentGroup() ?: run { finish(); return }
        val s = currentStory()  ?: run { finish(); return }

        // Rebuilds segBars from scratch, so its size always equals the current group's story
        // count.
        segContainer.removeAllViews(); segBars.clear()
        g.stories.forEachIndexed { i, _ ->
            val pb = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                // Earlier stories appear full and later ones empty. Example: storyIdx 2 in a group
                // of 4 gives bars 100, 100, 0, 0.
                max = 100; progress = if (i < storyIdx) 100 else 0
                // A width of 0 with weight 1 shares the row evenly between all bars, and -1 fills
                // the container's height.
                layoutParams = LinearLayout.LayoutParams(0, -1, 1f).apply { marginEnd = 6 }
            }
            segBars.add(pb); segContainer.addView(pb)
        }

        tvSvUsername.text = g.username ?: getString(R.string.up_default_user)
        tvSvTime.text     = TimeFormatter.formatRelativeTime(s.created_at)
        val av = g.profile_image_url
        // Avatar paths not starting with http are treated as relative and get the server host
        // prefixed; blank values use the built-in placeholder.
        if (!av.isNullOrBlank()) Glide.with(this).load(if (av.startsWith("http")) av else "https://app-server.example$av").placeholder(android.R.drawable.ic_menu_myplaces).into(imgSvAvatar)
        else imgSvAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)

        // Owners see delete and add-more; everyone else sees report, so exactly one of delete and
        // report is visible.
        val isOwn = g.user_id == currentUserId
        btnDelete.visibility    = if (isOwn) View.VISIBLE else View.GONE
        btnAddMore.visibility   = if (isOwn) View.VISIBLE else View.GONE
        btnReport.visibility    = if (!isOwn) View.VISIBLE else View.GONE
        btnMute.visibility      = if (s.story_type == "video") View.VISIBLE else View.GONE
        videoSeekRow.visibility = if (s.story_type == "video") View.VISIBLE else View.GONE

        // Hides every content view first; the branch below turns on only the views its story type
        // needs.
        svTextBg.visibility     = View.GONE
        imgSvMedia.visibility   = View.GONE
        playerSvVideo.visibility = View.GONE
        tvSvCaption.visibility  = View.GONE
        // A new story always starts playing, even if the previous one was paused.
        isPaused = false; btnPause.text = "⏸"

        // Resets the timer base so a timed story starts from zero at render time.
        elapsedMs = 0L; lastTickMs = System.currentTimeMillis()

        // A story_type other than text, image or video shows no content view but still runs the
        // timed tick.
        when (s.story_type) {
            "text" -> {
                svTextBg.visibility = View.VISIBLE
                // A bad bg_color leaves the background as it was instead of crashing; a null one
                // uses the fixed default.
                try { svTextBg.setBackgroundColor(Color.parseColor(s.bg_color ?: "#1573D4")) } catch (e: Exception) { }
                LinkSafetyHelper.applySafeLinks(tvSvBodyText, s.content ?: "")
                durationMs = 6500L
            }
            "image" -> {
                imgSvMedia.visibility = View.VISIBLE
                val url = s.media_url ?: ""
                // Same prefix rule as the avatar: relative media paths are resolved against the
                // server host.
                val full = if (url.startsWith("http")) url else "https://app-server.example$url"
                Glide.with(this).load(full).into(imgSvMedia)
                if (!s.content.isNullOrBlank()) {
                    tvSvCaption.visibility = View.VISIBLE
                    LinkSafetyHelper.applySafeLinks(tvSvCaption, s.content)
                }
                durationMs = 6000L
            }
            "video" -> {
                val url = s.media_url ?: ""

                // A thumbnail is shown while the video loads. Without thumb_url it is built from
                // the file name: a url of /media/a.mp4?x=1 becomes a.mp4 on the video-thumb path.
                val thumbUrl = if (!s.thumb_url.isNullOrBlank()) {
                    OfflineStore.resolveUrl(s.thumb_url)
                } else {
                    val cleanName = url.substringBefore("?").substringAfterLast("/")
                    if (cleanName.isNotBlank()) "https://app-server.example/api/video-thumb/$cleanName" else ""
                }
                if (thumbUrl.isNotBlank()) {
                    imgSvMedia.visibility = View.VISIBLE
                    Glide.with(this).load(thumbUrl).into(imgSvMedia)
                }
                playerSvVideo.visibility = View.VISIBLE
                // OfflineStore picks the URI that gets played for this url.
                val uri = OfflineStore.getPlayableVideoUri(this, url)
                val player = ExoPlayer.Builder(this).build().apply {
                    setMediaItem(androidx.media3.common.MediaItem.fromUri(uri))
                    volume = if (isMuted) 0f else 1f
                    addListener(object : androidx.media3.common.Player.Listener {
                        // The thumbnail is hidden only once real video frames are drawn, so the
                        // screen is never blank while buffering.
                        override fun onRenderedFirstFrame() { imgSvMedia.visibility = View.GONE }
                        override fun onPlaybackStateChanged(state: Int) {
                            // The end of playback is the only automatic advance for videos, since
                            // the tick never calls goNext for them.
                            if (state == androidx.media3.common.Player.STATE_ENDED) goNext()
                        }
                    })
                    // playWhenReady starts playback as soon as the player is prepared.
                    prepare(); playWhenReady = true
                }
                exoPlayer = player
                playerSvVideo.player = player
                if (!s.content.isNullOrBlank()) {
                    tvSvCaption.visibility = View.VISIBLE
                    LinkSafetyHelper.applySafeLinks(tvSvCaption, s.content)
                }
            }
        }

        updateFooterCounts(s)
        // post, not postDelayed, so the first tick runs right after rendering and sets
        // lastTickMs-based progress at once.
        handler.post(tickRunnable)

        // Marks the story seen locally before the server answers, so it is counted and reported
        // only once per session.
        if (!s.is_viewed) {
            // has_unseen is recomputed from every story in the group, and the result flag lets the
            // caller refresh its ring state.
            s.is_viewed = true; g.has_unseen = g.stories.any { !it.is_viewed }; setResult(Activity.RESULT_OK)
            RetrofitClient.getInstance().viewStory(s.id, StoryViewRequest(currentUserId))
                .enqueue(StoryViewCallback(s, this))
        }
    }

    /**
     * Shows the user's own reaction emoji, else a filled or empty heart from is_liked, plus up to
     * three summary emojis before the like count. Example: summary of four emojis and 12 likes
     * shows the first three then 12.
     */
    internal fun updateFooterCounts(s: StoryItem) {
        val activeEmoji = s.my_reaction?.takeIf { it.isNotBlank() }
            ?: if (s.is_liked) "❤️" else "🤍"
        btnLike.text = activeEmoji

        val emojiPreview = s.reaction_summary.take(3).joinToString("") { it.emoji }
        // With zero likes or no summary only the bare number is shown.
        btnLikesCount.text = if (emojiPreview.isNotEmpty() && s.likes_count > 0)
            "$emojiPreview ${s.likes_count}"
        else
            s.likes_count.toString()

        btnComments.text = "💬 ${s.comments_count}"
        btnViews.text    = "👁 ${s.views_count}"
    }

    /**
     * The single place that changes pause state, so the flag, the button icon and the player
     * always stay in step.
     */
    internal fun setPaused(paused: Boolean) { isPaused = paused; btnPause.text = if (paused) "▶" else "⏸"; exoPlayer?.playWhenReady = !paused }

    /**
     * Advances to the next story, then to the first story of the next group, then optionally to a
     * new feed page, and otherwise closes the viewer.
     */
    private fun goNext() {
        val g = currentGroup() ?: run { finish(); return }

        if (storyIdx + 1 < g.stories.size) { storyIdx++; renderCurrentStory(); return }

        if (groupIdx + 1 < StorySessionStore.groups.size) {
            groupIdx++; storyIdx = 0; renderCurrentStory(); return
        }

        // Fetching only happens for feed-opened viewers when the store says more pages exist and
        // no fetch is already running.
        if (openedFromFeed && StorySessionStore.hasMore && !isFetchingNextFeedPage) {
            isFetchingNextFeedPage = true
            // Pauses so the timer does not fire goNext again while the page loads.
            setPaused(true)

            // Requests 6 groups from the stored offset.
            RetrofitClient.getInstance()
                .getStoriesFeed(
                    currentUserId,
                    6,
                    StorySessionStore.nextOffset
                )
                .enqueue(object : Callback<StoriesFeedResponse> {
                    override fun onResponse(call: Call<StoriesFeedResponse>, response: Response<StoriesFeedResponse>) {
                        // Cleared before any branch so a later goNext can fetch again.
                        isFetchingNextFeedPage = false
                        val body = response.body()
                        if (response.isSuccessful && body != null) {
                            // Groups whose user_id is already in the session are dropped, so the
                            // same user never appears twice.
                            val existingIds = StorySessionStore.groups.map { it.user_id }.toHashSet()
                            val incoming = body.groups.filter { it.user_id !in existingIds }

                            StorySessionStore.groups.addAll(incoming)
                            StorySessionStore.hasMore = body.has_more
                            StorySessionStore.nextOffset = body.next_offset
                            // A total of 0 or less is treated as missing and the stored total is
                            // kept.
                            if (body.total_groups > 0) StorySessionStore.totalGroups = body.total_groups

                            setResult(Activity.RESULT_OK)

                            // The activity may have closed while waiting, and a page that added no
                            // new groups leaves nothing to move to, so both cases fall through to
                            // finish.
                            if (!isFinishing && !isDestroyed && groupIdx + 1 < StorySessionStore.groups.size) {
                                groupIdx++
                                storyIdx = 0
                                renderCurrentStory()
                                return
                            }
                        }

                        // لم يتم إضافة مجموعات جديدة أو فشل التحميل → أغلق العارض
                        finish()
                    }

                    override fun onFailure(call: Call<StoriesFeedResponse>, t: Throwable) {
                        isFetchingNextFeedPage = false
                        finish()
                    }
                })
            return
        }

        finish()
    }

    /**
     * Steps back one story, or to the last story of the previous group; on the very first story it
     * re-renders, which restarts that story.
     */
    private fun goPrev() {
        if (storyIdx > 0) { storyIdx--; renderCurrentStory(); return }
        // The coerce keeps storyIdx at 0 even for an empty previous group; renderCurrentStory then
        // closes the viewer because no story exists.
        if (groupIdx > 0) { groupIdx--; val prevG = StorySessionStore.groups[groupIdx]; storyIdx = (prevG.stories.size - 1).coerceAtLeast(0); renderCurrentStory(); return }
        renderCurrentStory()
    }

    /**
     * Reads the JSON error body and prefers detail, then message, then the fallback. Example: a
     * body with detail empty and message set returns message; a non-JSON body throws and returns
     * the fallback.
     */
    internal fun extractApiError(response: Response<*>, fallback: String): String {
        return try {
            val raw = response.errorBody()?.string().orEmpty()
            if (raw.isNotBlank()) {
                val obj = JSONObject(raw)
                obj.optString("detail")
                    .ifBlank { obj.optString("message").ifBlank { fallback } }
            } else fallback
        } catch (e: Exception) { fallback }
    }

    /**
     * Shows a floating row of seven reaction emojis above the anchor and pauses playback until the
     * popup closes.
     */
    private fun showStoryReactionPicker(anchor: View) {
        val s = currentStory() ?: return

        // Only one picker can be open; the old one's dismiss listener clears the field before the
        // new one is stored.
        reactionPopup?.dismiss()
        setPaused(true)

        val emojis = listOf("👍", "❤️", "😂", "😮", "😢", "🙏", "🔥")
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(16, 10, 16, 10)
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#EE0F172A"))
                cornerRadius = 48f
                setStroke(2, Color.parseColor("#33FFFFFF"))
            }
        }

        // The current reaction is highlighted in the row; a like without a named reaction counts
        // as the heart.
        val current = s.my_reaction?.takeIf { it.isNotBlank() }
            ?: if (s.is_liked) "❤️" else null

        // Focusable so outside touches and back close it, which runs the dismiss listener.
        val popup = PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            isOutsideTouchable = true
            elevation = 16f
            setOnDismissListener {
                reactionPopup = null
                // Resumes only while the activity is alive, since the popup can be dismissed
                // during teardown.
                if (!isFinishing && !isDestroyed) setPaused(false)
            }
        }

        emojis.forEach { em ->
            val tv = TextView(this).apply {
                text = em
                textSize = 22f
                gravity = android.view.Gravity.CENTER
                setPadding(14, 6, 14, 6)
                if (current == em) {
                    background = GradientDrawable().apply {
                        setColor(Color.parseColor("#4438BDF8"))
                        cornerRadius = 32f
                    }
                }
                // Dismissing first resumes playback, then the chosen emoji is sent as the
                // reaction.
                setOnClickListener {
                    popup.dismiss()
                    toggleLike(reaction = em)
                }
            }
            row.addView(tv)
        }

        // Measuring before showing gives a real measuredHeight for placing the popup above the
        // anchor.
        row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        reactionPopup = popup
        popup.showAtLocation(
            anchor,
            android.view.Gravity.TOP or android.view.Gravity.CENTER_HORIZONTAL,
            0,
            (anchor.let {
                val loc = IntArray(2)
                it.getLocationOnScreen(loc)
                (loc[1] - row.measuredHeight - 16).coerceAtLeast(40)
            })
        )
    }

    /**
     * Sends the like toggle with an optional reaction, and LikeCallback gets the story object to
     * update.
     */
    private fun toggleLike(reaction: String? = null) {
        val s = currentStory() ?: return
        RetrofitClient.getInstance().toggleStoryLike(s.id, StoryLikeRequest(currentUserId, reaction))
            .enqueue(LikeCallback(s, this))
    }

    /**
     * Builds a paged list of users who liked the story inside a bottom sheet, with follow buttons;
     * playback is paused while it is open.
     */
    private fun openLikesSheet() {
        val s = currentStory() ?: return
        setPaused(true)

        val dlg  = BottomSheetDialog(this)
        val root = LinearLayout(this).apply {
            orientation     = LinearLayout.VERTICAL
            layoutDirection = LocaleHelper.layoutDir(this@StoryViewerActivity)
            setBackgroundColor(Color.WHITE)
            setPadding(28, 24, 28, 20)
        }

        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity     = android.view.Gravity.CENTER_VERTICAL
            setPadding(0, 0, 0, 16)
        }
        val tvTitle = TextView(this).apply {
            text = getString(R.string.sv_likes_title, s.likes_count)
            textSize  = 16f
            setTextColor(Color.parseColor("#111827"))
            setTypeface(null, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        }
        val btnClose = TextView(this).apply {
            text = "✕"
            textSize = 18f
            setTextColor(Color.parseColor("#6B7280"))
            setPadding(16, 4, 16, 4)
            setOnClickListener { dlg.dismiss() }
        }
        header.addView(tvTitle)
        header.addView(btnClose)
        root.addView(header)

        root.addView(View(this).apply {
            layoutParams = LinearLayout.LayoutParams(-1, 2)
            setBackgroundColor(Color.parseColor("#E5E7EB"))
        })

        // The list is 52 percent of the screen height but never below 520 px. Example: a 2000 px
        // screen gives 1040.
        val itemH = (resources.displayMetrics.heightPixels * 0.52).toInt().coerceAtLeast(520)
        val recycler = RecyclerView(this).apply {
            layoutParams = LinearLayout.LayoutParams(-1, itemH)
            layoutManager = LinearLayoutManager(this@StoryViewerActivity)
        }

        val tvEmpty = TextView(this).apply {
            text = getString(R.string.likes_empty)
            textSize = 14f
            gravity = android.view.Gravity.CENTER
            setTextColor(Color.parseColor("#6B7280"))
            setPadding(0, 48, 0, 48)
            visibility = View.GONE
        }
        val pbLoading = ProgressBar(this).apply {
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                gravity      = android.view.Gravity.CENTER_HORIZONTAL
                topMargin    = 10
            }
            visibility = View.GONE
        }

        root.addView(tvEmpty)
        root.addView(recycler)
        root.addView(pbLoading)
        dlg.setContentView(root)
        dlg.setOnDismissListener { setPaused(false) }

        // Paging state lives in Ref holders so the scroll listener, loadLikesBatch and
        // LikesBatchCallback all update the same values.
        val items    = mutableListOf<StoryLikeUser>()
        val offset   = Ref.IntRef()
        val hasMore  = Ref.BooleanRef()
        val isLoading = Ref.BooleanRef()

        val adapter = StoryLikesAdapter(
            items = items,
            onUserClick = { u ->
                dlg.dismiss()
                startActivity(Intent(this, UserProfileActivity::class.java).apply {
                    putExtra("USER_ID", u.user_id)
                })
            },
            onFollowToggle = { u, pos, btn, adapterRef ->
                val wasFollowing = u.is_following
                btn.isEnabled = false
                val call = if (wasFollowing)
                    RetrofitClient.getInstance().unfollowUser(u.user_id, currentUserId)
                else
                    RetrofitClient.getInstance().followUser(u.user_id, currentUserId)
                call.enqueue(LikesFollowCallback(btn, u, wasFollowing, adapterRef, pos, this))
            }
        )
        recycler.adapter = adapter

        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // No request while one is in flight or after the last page.
                if (isLoading.element || !hasMore.element) return
                val lm = rv.layoutManager as? LinearLayoutManager ?: return
                val last = lm.findLastVisibleItemPosition()
                // Loads the next page when the last visible row is within 4 of the end. Example:
                // with 20 items, reaching row 16 triggers it.
                if (last >= (items.size - 4)) {
                    loadLikesBatch(isLoading, pbLoading, offset, hasMore, s, items, tvTitle, tvEmpty, recycler, adapter, reset = false)
                }
            }
        })

        dlg.show()
        // The first page is requested with reset true, after the sheet is shown.
        loadLikesBatch(isLoading, pbLoading, offset, hasMore, s, items, tvTitle, tvEmpty, recycler, adapter, reset = true)
    }

    /**
     * Starts one page request of 20 likes at the current offset and hands all shared state to
     * LikesBatchCallback.
     */
    private fun loadLikesBatch(
        isLoading: Ref.BooleanRef,
        pbLoading: ProgressBar,
        offset: Ref.IntRef,
        hasMore: Ref.BooleanRef,
        s: StoryItem,
        items: MutableList<StoryLikeUser>,
        tvTitle: TextView,
        tvEmpty: TextView,
        recycler: RecyclerView,
        adapter: StoryLikesAdapter,
        reset: Boolean
    ) {
        // A second call while loading is ignored, so scroll events cannot start duplicate page
        // requests.
        if (isLoading.element) return
        isLoading.element = true
        pbLoading.visibility = View.VISIBLE
        // A reset restarts from offset 0, and hasMore stays false until the response sets it.
        if (reset) {
            offset.element = 0
            hasMore.element = false
        }

        RetrofitClient.getInstance().getStoryLikes(s.id, currentUserId, 20, offset.element)
            .enqueue(LikesBatchCallback(isLoading, pbLoading, reset, items, offset, hasMore, s, tvTitle, this, tvEmpty, recycler, adapter))
    }

    /**
     * Asks for confirmation and then deletes the current story. The group is captured first so
     * DeleteStoryCallback gets the group that held the story.
     */
    private fun confirmDeleteStory() {
        val g = currentGroup() ?: return
        val s = currentStory()  ?: return
        setPaused(true)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.sv_del_title))
            .setMessage(getString(R.string.sv_del_msg))
            .setPositiveButton(getString(R.string.common_delete)) { _, _ ->
                RetrofitClient.getInstance().deleteStory(s.id, currentUserId).enqueue(DeleteStoryCallback(this, g))
            }
            .setNegativeButton(getString(R.string.common_cancel)) { _, _ -> setPaused(false) }
            .setOnCancelListener { setPaused(false) }
            .show()
    }

    /**
     * Offers four localized reasons and reports the story with the chosen reason's text.
     */
    private fun showReportDialog() {
        val s = currentStory()  ?: return
        val g = currentGroup()  ?: return
        setPaused(true)
        val reasons = arrayOf(
            getString(R.string.sv_rep_1),
            getString(R.string.sv_rep_2),
            getString(R.string.sv_rep_3),
            getString(R.string.sv_rep_4)
        )
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.sv_rep_title))
            .setItems(reasons) { _, which ->
                RetrofitClient.getInstance().reportStory(s.id, StoryReportRequest(currentUserId, reasons[which]))
                    .enqueue(ReportCallback(this, g))
            }
            .setNegativeButton(getString(R.string.common_cancel)) { _, _ -> setPaused(false) }
            .setOnCancelListener { setPaused(false) }
            .show()
    }

    /**
     * Owners get a sheet listing viewers; anyone else only gets a toast with the view count.
     */
    private fun openViewsSheet() {
        val g = currentGroup() ?: return
        val s = currentStory() ?: return
        if (g.user_id != currentUserId) { Toast.makeText(this, getString(R.string.sv_views_toast, s.views_count), Toast.LENGTH_SHORT).show(); return }
        setPaused(true)
        val dlg  = BottomSheetDialog(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; layoutDirection = LocaleHelper.layoutDir(this@StoryViewerActivity); setPadding(36, 32, 36, 32)
        }
        val title   = TextView(this).apply { text = getString(R.string.sv_views_title, s.views_count); textSize = 16f; setTypeface(null, Typeface.BOLD); setPadding(0, 0, 0, 20) }
        val listBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(title); root.addView(listBox)
        dlg.setContentView(root)
        dlg.setOnDismissListener { setPaused(false) }
        dlg.show()
        // The sheet is shown first and ViewsCallback fills listBox when the response arrives.
        RetrofitClient.getInstance().getStoryViews(s.id, currentUserId).enqueue(ViewsCallback(listBox, this))
    }

    /**
     * Opens the comment sheet with reply and delete support; the list is loaded after the sheet is
     * shown.
     */
    private fun openCommentsSheet() {
        val s = currentStory() ?: return
        setPaused(true)
        val view = layoutInflater.inflate(R.layout.dialog_comments_sheet, null)
        val dlg  = BottomSheetDialog(this).apply { setContentView(view) }
        dlg.setOnDismissListener { setPaused(false) }

        val tvTitle       = view.findViewById<TextView>(R.id.tvSheetCommentsTitle)
        val btnClose      = view.findViewById<TextView>(R.id.btnCloseCommentsSheet)
        val recycler      = view.findViewById<RecyclerView>(R.id.recyclerSheetComments)
        val tvNo          = view.findViewById<TextView>(R.id.tvSheetNoComments)
        val etInput       = view.findViewById<EditText>(R.id.etSheetCommentInput)
        val btnSend       = view.findViewById<ImageButton>(R.id.btnSheetSendComment)
        val layoutReply   = view.findViewById<LinearLayout>(R.id.layoutSheetReplyingTo)
        val tvReply       = view.findViewById<TextView>(R.id.tvSheetReplyingTo)
        val btnCancelReply = view.findViewById<TextView>(R.id.btnSheetCancelReply)

        tvTitle.text = getString(R.string.sv_comments_title, s.comments_count)

        btnClose.setOnClickListener { dlg.dismiss() }

        // Shared with the send callback so it can clear the reply target
        val replyParentId = Ref.ObjectRef<Int?>()

        // Cancelling clears the reply target, so the next comment is sent without a parent id.
        btnCancelReply.setOnClickListener { replyParentId.element = null; layoutReply.visibility = View.GONE }

        val items  = mutableListOf<StoryCommentItem>()
        // Wrapped in a Ref so the adapter's delete callback can reach the adapter, which does not
        // exist yet when the lambda is written.
        val cAdapter = Ref.ObjectRef<StoryCommentsAdapter>()

        cAdapter.element = StoryCommentsAdapter(
            items        = items,
            currentUserId = currentUserId,
            storyOwnerId  = s.user_id,
            onReply      = { c ->
                replyParentId.element = c.id
                tvReply.text  = getString(R.string.sv_replying_fmt, c.username ?: "")
                layoutReply.visibility = View.VISIBLE
                etInput.requestFocus()
            },
            onDelete = { c ->
                RetrofitClient.getInstance().deleteStoryComment(c.id, currentUserId).enqueue(
                    DeleteCommentCallback(this, s, items, cAdapter, tvNo, tvTitle)
                )
            }
        )

        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter       = cAdapter.element

        // Blank or whitespace-only input is not sent; the parent id is null unless a reply is
        // selected.
        btnSend.setOnClickListener {
            val txt = etInput.text.toString().trim()
            if (txt.isEmpty()) return@setOnClickListener
            RetrofitClient.getInstance().addStoryComment(s.id, StoryCommentRequest(currentUserId, txt, replyParentId.element)).enqueue(
                AddCommentCallback(etInput, replyParentId, layoutReply, this, s, items, cAdapter, tvNo, tvTitle)
            )
        }

        dlg.show()
        // The first load uses the same list and adapter that the add and delete callbacks change.
        loadComments(s, items, cAdapter.element, tvNo, tvTitle)
    }

    /**
     * Fetches all comments for the story and lets LoadCommentsCallback fill items, the title and
     * the empty label.
     */
    internal fun loadComments(
        s: StoryItem,
        items: MutableList<StoryCommentItem>,
        cAdapter: StoryCommentsAdapter,
        tvNo: TextView,
        tvTitle: TextView
    ) {
        RetrofitClient.getInstance().getStoryComments(s.id, currentUserId)
            .enqueue(LoadCommentsCallback(items, s, tvTitle, this, tvNo, cAdapter))
    }

    /**
     * Leaving the screen pauses playback and the timer, and nothing here resumes it when the user
     * returns.
     */
    override fun onPause() { super.onPause(); setPaused(true) }
    /**
     * Dismisses the popup, stops the tick and frees the player before the base teardown, so no
     * callback reaches released views.
     */
    override fun onDestroy() { reactionPopup?.dismiss(); handler.removeCallbacks(tickRunnable); releasePlayer(); super.onDestroy() }

}
