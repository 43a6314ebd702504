package com.alvitra.app

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.Executors

import kotlin.jvm.internal.Ref

/**
 * Offline side of the app: media URL resolving, the caches of the feed, the videos feed, post
 * details and comments (SharedPreferences "SelaPrefs", Gson with the Cached*TypeToken classes),
 * the queue of actions made while the server was unreachable (replayed by syncPendingActions and
 * OfflineSyncWorker), downloaded videos in the cache dir, and the lazy inline video players.
 * Everything lives in "SelaPrefs", so a logout, which clears that file, drops it too.
 */
object OfflineStore {

    private const val PREFS = "SelaPrefs"
    private const val KEY_FEED = "OFFLINE_FEED_"
    private const val KEY_VIDEOS = "OFFLINE_VIDEOS_"
    private const val KEY_DETAILS = "OFFLINE_POST_DETAILS_"
    private const val KEY_COMMENTS = "OFFLINE_COMMENTS_"
    private const val KEY_COMMENTS_INDEX = "OFFLINE_COMMENTS_INDEX"
    private const val KEY_PENDING = "OFFLINE_PENDING_ACTIONS"

    private const val MAX_CACHED_POSTS = 50
    private const val MAX_COMMENT_THREADS = 60
    private const val MAX_VIDEO_CACHE_BYTES = 200L * 1024 * 1024
    private const val MAX_VIDEO_CACHE_FILES = 30
    // Videos fetched ahead for offline viewing each time a feed is saved.
    private const val PREFETCH_VIDEOS = 3

    private const val TAG_BAR = "sela_vbar"
    private const val TAG_PLAY = "sela_vbar_play"
    private const val TAG_TIME = "sela_vbar_time"
    private const val TAG_SEEK = "sela_vbar_seek"
    private const val TAG_DETAIL_BTN = "sela_detail_vbtn"

    /** Main-thread handler shared by the inline video tickers. */
    val mainHandler: Handler = Handler(Looper.getMainLooper())

    /** Held by syncPendingActions for a whole replay, so two syncs never send one queue twice. */
    val syncLock: Any = Any()

    // Guards every read-modify-write of the stored queue and caches.
    private val queueLock = Any()
    private val cacheLock = Any()
    // Ids of the queue as the running sync read it (see savePendingActions).
    private var syncSnapshotIds: Set<String> = emptySet()

    private val gson = Gson()
    // Daemon threads: a pending download never keeps the process alive.
    private val downloadExecutor = Executors.newFixedThreadPool(2) { r -> Thread(r, "sela-video-cache").apply { isDaemon = true } }
    private val prefetchExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "sela-prefetch").apply { isDaemon = true } }
    private val downloadsInFlight = HashSet<String>()

    // Inline players: the one playing now, each player's play label and its "wants to play" flag.
    private var activeVideo: WeakReference<View>? = null
    private val playLabels = WeakHashMap<View, TextView>()
    private val playIntents = WeakHashMap<View, Ref.BooleanRef>()
    private val tickers = WeakHashMap<View, Runnable>()
    private val boundUrls = WeakHashMap<View, String>()
    private val detachWatched = WeakHashMap<View, Boolean>()
    // Feed videos start muted; the mute buttons share this choice.
    private var feedMuted = true

    // ── Server and URLs ─────────────────────────────────────────────────────────────

    /**
     * The app's server for relative media paths: the JVM system property sela.server when set
     * (for example "http://127.0.0.1:8765"), else the host the feed names for its media.
     */
    private fun serverBase(): String =
        (System.getProperty("sela.server")?.takeIf { it.isNotBlank() } ?: "https://feed.example").trimEnd('/')

    /**
     * Absolute URLs ("http…") and local content/file URIs pass through; a relative server path
     * becomes absolute on the app's server. Null or blank gives "".
     */
    fun resolveUrl(raw: String?): String {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return ""
        if (s.startsWith("http") || s.startsWith("content:") || s.startsWith("file:")) return s
        return serverBase() + if (s.startsWith("/")) s else "/$s"
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour; 75000 gives "1:15". */
    fun formatTimeMs(ms: Int): String {
        val total = ms.coerceAtLeast(0) / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%d:%02d", m, s)
    }

    /**
     * Status codes meaning the server (or the proxy in front of it) cannot be reached right now:
     * request timeout and the gateway codes, including the proxy "origin unreachable" 52x range.
     * A plain 500 is a server error, not an outage, so it is not queued for later.
     */
    fun isServerUnavailableCode(code: Int): Boolean =
        code == 408 || code == 502 || code == 503 || code == 504 || code in 520..524

    /** Retrofit hands network failures (no route, refused, timeout, DNS) over as IOExceptions. */
    fun isNetworkOrServerDown(t: Throwable): Boolean = t is IOException || t.cause is IOException

    // ── Post caches ─────────────────────────────────────────────────────────────────

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun <T> readList(ctx: Context, key: String, token: TypeToken<List<T>>): List<T> = try {
        prefs(ctx).getString(key, null)?.let { gson.fromJson<List<T>>(it, token.type) } ?: emptyList()
    } catch (e: Exception) {
        // An unreadable entry (for example from an older model) counts as no cache.
        emptyList()
    }

    private fun writeList(ctx: Context, key: String, list: List<Any>) {
        prefs(ctx).edit().putString(key, gson.toJson(list)).apply()
    }

    /** The home feed last loaded by this user, newest first. */
    fun getCachedFeed(ctx: Context, userId: Int): List<Post> = readList(ctx, KEY_FEED + userId, CachedPostsTypeToken())

    /** Saves the feed and, in the background, fetches what its first posts need offline. */
    fun saveFeed(ctx: Context, userId: Int, posts: List<Post>) {
        val top = posts.take(MAX_CACHED_POSTS)
        synchronized(cacheLock) { writeList(ctx, KEY_FEED + userId, top) }
        val appCtx = ctx.applicationContext
        prefetchExecutor.execute { prefetchPostsMedia(top, userId, appCtx) }
        prefetchVideos(appCtx, top)
    }

    fun getCachedVideosFeed(ctx: Context, userId: Int): List<Post> =
        readList(ctx, KEY_VIDEOS + userId, CachedVideosFeedTypeToken())

    /** Saves the videos feed and downloads its first videos so that they play offline. */
    fun saveVideosFeed(ctx: Context, userId: Int, videos: List<Post>) {
        val top = videos.take(MAX_CACHED_POSTS)
        synchronized(cacheLock) { writeList(ctx, KEY_VIDEOS + userId, top) }
        prefetchVideos(ctx.applicationContext, top)
    }

    private fun prefetchVideos(appCtx: Context, posts: List<Post>) {
        posts.mapNotNull { it.video_url?.takeIf { u -> u.isNotBlank() } }
            .take(PREFETCH_VIDEOS)
            .forEach { downloadPlayableVideo(appCtx, it) }
    }

    /**
     * Looks the post up in this user's opened posts, then in the feed and the videos feed that
     * were cached for them.
     */
    fun getCachedPostDetails(ctx: Context, postId: Int, userId: Int): Post? =
        readList(ctx, KEY_DETAILS + userId, CachedPostsTypeToken()).firstOrNull { it.id == postId }
            ?: getCachedFeed(ctx, userId).firstOrNull { it.id == postId }
            ?: getCachedVideosFeed(ctx, userId).firstOrNull { it.id == postId }

    /** Keeps the last opened posts of the signed-in user (USER_ID), most recent first. */
    fun savePostDetails(ctx: Context, post: Post) {
        val userId = prefs(ctx).getInt("USER_ID", -1)
        if (userId <= 0) return
        synchronized(cacheLock) {
            val key = KEY_DETAILS + userId
            val list = listOf(post) + readList(ctx, key, CachedPostsTypeToken()).filter { it.id != post.id }
            writeList(ctx, key, list.take(MAX_CACHED_POSTS))
        }
    }

    /** Applies a like change to every cached copy of the post, so an offline view matches. */
    fun updateCachedPostLike(ctx: Context, userId: Int, postId: Int, liked: Boolean, likes: Int) {
        synchronized(cacheLock) {
            listOf(
                KEY_FEED + userId to CachedPostsTypeToken(),
                KEY_VIDEOS + userId to CachedVideosFeedTypeToken(),
                KEY_DETAILS + userId to CachedPostsTypeToken()
            ).forEach { (key, token) ->
                val list = readList(ctx, key, token)
                if (list.none { it.id == postId }) return@forEach
                writeList(ctx, key, list.map {
                    if (it.id == postId) it.copy(
                        is_liked_by_me = liked,
                        likes_count = likes,
                        my_reaction = if (liked) it.my_reaction else null
                    ) else it
                })
            }
        }
    }

    fun getCachedComments(ctx: Context, postId: Int): List<Comment> =
        readList(ctx, KEY_COMMENTS + postId, CachedCommentsTypeToken())

    /** Comments are kept for the last MAX_COMMENT_THREADS posts; older threads are dropped. */
    fun saveComments(ctx: Context, postId: Int, comments: List<Comment>) {
        synchronized(cacheLock) {
            val p = prefs(ctx)
            val index = p.getString(KEY_COMMENTS_INDEX, "").orEmpty()
                .split(',').filter { it.isNotBlank() && it != postId.toString() }
            val kept = listOf(postId.toString()) + index
            val editor = p.edit()
                .putString(KEY_COMMENTS + postId, gson.toJson(comments))
                .putString(KEY_COMMENTS_INDEX, kept.take(MAX_COMMENT_THREADS).joinToString(","))
            kept.drop(MAX_COMMENT_THREADS).forEach { editor.remove(KEY_COMMENTS + it) }
            editor.apply()
        }
    }

    // ── Queue of pending actions ────────────────────────────────────────────────────

    private fun readQueue(ctx: Context): List<PendingAction> = readList(ctx, KEY_PENDING, PendingActionsTypeToken())

    /** The queued actions, oldest first. */
    fun getPendingActions(ctx: Context): List<PendingAction> = synchronized(queueLock) {
        val list = readQueue(ctx)
        // Only syncPendingActions reads while holding syncLock: remember what it is replaying.
        if (Thread.holdsLock(syncLock)) syncSnapshotIds = list.map { it.id }.toSet()
        list
    }

    /**
     * Replaces the queue. When the running sync writes back what it kept, actions queued while
     * it was sending (absent from what it read) are appended after them, so none is lost and the
     * order stays oldest first.
     */
    fun savePendingActions(ctx: Context, actions: List<PendingAction>) {
        synchronized(queueLock) {
            val toWrite = if (Thread.holdsLock(syncLock)) {
                val added = readQueue(ctx).filter { it.id !in syncSnapshotIds }
                syncSnapshotIds = emptySet()
                actions + added
            } else actions
            writeList(ctx, KEY_PENDING, toWrite)
        }
    }

    private fun enqueue(ctx: Context, action: PendingAction) {
        synchronized(queueLock) { writeList(ctx, KEY_PENDING, readQueue(ctx) + action) }
        OfflineSyncManager.scheduleSync(ctx)
    }

    /** A like tap made offline; replayed as a toggle, so two taps cancel out on the server. */
    fun enqueueLikeToggle(ctx: Context, userId: Int, postId: Int) =
        enqueue(ctx, PendingAction(type = "LIKE", userId = userId, postId = postId))

    fun enqueueComment(ctx: Context, userId: Int, postId: Int, content: String) =
        enqueue(ctx, PendingAction(type = "COMMENT", userId = userId, postId = postId, content = content))

    fun enqueueReply(ctx: Context, userId: Int, postId: Int, parentId: Int, content: String, replyToUser: String?) =
        enqueue(
            ctx,
            PendingAction(
                type = "REPLY", userId = userId, postId = postId, parentCommentId = parentId,
                content = content, replyToUsername = replyToUser
            )
        )

    /** A text post written offline (composer_offline_queued). */
    fun enqueuePost(ctx: Context, userId: Int, content: String) =
        enqueue(ctx, PendingAction(type = "CREATE_POST", userId = userId, content = content))

    fun getPendingCount(ctx: Context): Int = getPendingActions(ctx).size

    /** Queued comments and replies of one post, oldest first. */
    fun getPendingCommentsForPost(ctx: Context, postId: Int): List<PendingAction> =
        getPendingActions(ctx).filter { (it.type == "COMMENT" || it.type == "REPLY") && it.postId == postId }

    /** Replays the queue off the main thread (see the top-level syncPendingActions); returns how many were sent. */
    suspend fun syncPendingActions(ctx: Context): Int = withContext(Dispatchers.IO) {
        com.alvitra.app.syncPendingActions(ctx.applicationContext)
    }

    // ── Downloaded videos (cache dir) ───────────────────────────────────────────────

    private fun videoCacheDir(ctx: Context): File = File(ctx.cacheDir, "offline_videos").apply { mkdirs() }

    private fun videoFile(ctx: Context, rawUrl: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(resolveUrl(rawUrl).toByteArray())
        return File(videoCacheDir(ctx), digest.joinToString("") { "%02x".format(it) } + ".mp4")
    }

    fun isVideoCached(ctx: Context, rawUrl: String): Boolean {
        if (rawUrl.isBlank()) return false
        val f = videoFile(ctx, rawUrl)
        return f.isFile && f.length() > 0
    }

    /** The downloaded file when there is one (marked as just used), else the server URL. */
    fun getPlayableVideoUri(ctx: Context, rawUrl: String): Uri {
        if (isVideoCached(ctx, rawUrl)) {
            val f = videoFile(ctx, rawUrl)
            f.setLastModified(System.currentTimeMillis())
            return Uri.fromFile(f)
        }
        return Uri.parse(resolveUrl(rawUrl))
    }

    /**
     * Downloads the video into the cache dir in the background unless it is there or already
     * on its way; the cache is then trimmed, oldest first.
     */
    fun downloadVideoIfNeeded(ctx: Context, rawUrl: String) {
        if (rawUrl.isBlank() || isVideoCached(ctx, rawUrl)) return
        val url = resolveUrl(rawUrl)
        if (!url.startsWith("http")) return
        synchronized(downloadsInFlight) { if (!downloadsInFlight.add(url)) return }
        val appCtx = ctx.applicationContext
        downloadExecutor.execute {
            val target = videoFile(appCtx, rawUrl)
            val part = File(target.path + ".part")
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 60000
                try {
                    if (conn.responseCode in 200..299) {
                        conn.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
                        if (part.length() > 0 && part.renameTo(target)) trimVideoCache(appCtx)
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // A failed download leaves nothing behind; the next request tries again.
            } finally {
                part.delete()
                synchronized(downloadsInFlight) { downloadsInFlight.remove(url) }
            }
        }
    }

    private fun trimVideoCache(ctx: Context) {
        val files = videoCacheDir(ctx).listFiles { f -> f.isFile && f.name.endsWith(".mp4") }
            ?.sortedWith(TrimVideoCacheComparator<File>()) ?: return
        var total = files.sumOf { it.length() }
        var count = files.size
        for (f in files) {
            if (total <= MAX_VIDEO_CACHE_BYTES && count <= MAX_VIDEO_CACHE_FILES) break
            total -= f.length()
            count--
            f.delete()
        }
    }

    // ── Inline videos ───────────────────────────────────────────────────────────────

    /** Pauses the inline video playing now, unless it is [except]. */
    fun pauseActiveInlineVideo(except: View?) {
        val v = activeVideo?.get() ?: return
        if (v === except) return
        playIntents[v]?.element = false
        when (v) {
            is InlineVideoView -> {
                v.pause()
                playLabels[v]?.text = "▶"
            }
            is VideoView -> {
                if (v.isPlaying) v.pause()
                playLabels[v]?.text = v.context.getString(R.string.offline_video_resume)
            }
        }
        activeVideo = null
    }

    private fun makeActive(v: View, label: TextView?, wantsPlay: Ref.BooleanRef) {
        pauseActiveInlineVideo(v)
        activeVideo = WeakReference(v)
        if (label != null) playLabels[v] = label
        playIntents[v] = wantsPlay
        wantsPlay.element = true
    }

    /**
     * Binds a feed video without loading it: a control bar (play/pause, time, seek) goes on the
     * container, and the video is fetched (the downloaded copy when there is one) only when ▶ is
     * tapped. Taps on the bar outside its controls open the video like the rest of the row.
     */
    fun bindLazyFeedVideo(container: ViewGroup, video: InlineVideoView, muteBtn: TextView, rawUrl: String?, onOpen: View.OnClickListener) {
        if (rawUrl.isNullOrBlank()) { video.release(); return }
        val ctx = container.context
        val fresh = container.findViewWithTag<View>(TAG_BAR) == null
        val bar = feedControls(container)
        bar.setOnClickListener(onOpen)
        // The new bar must not cover the mute button.
        if (fresh) muteBtn.bringToFront()
        val tvPlay = bar.findViewWithTag<TextView>(TAG_PLAY)
        val tvTime = bar.findViewWithTag<TextView>(TAG_TIME)
        val seek = bar.findViewWithTag<SeekBar>(TAG_SEEK)

        // A row reused for another video drops the old player; the same video (a rebind after a
        // like, say) keeps playing.
        if (boundUrls[video] != rawUrl) {
            video.release()
            playIntents[video]?.element = false
            seek.progress = 0
            tvTime.text = formatTimeMs(0)
        }
        boundUrls[video] = rawUrl
        playLabels[video] = tvPlay
        tvPlay.text = if (video.isPlaying()) "⏸" else "▶"

        val isSeeking = Ref.BooleanRef()
        val wantsPlay = playIntents[video] ?: Ref.BooleanRef()
        playIntents[video] = wantsPlay
        val ticker = VideoTickerRunnable(video, isSeeking, tvTime, seek)
        tickers.put(video, ticker)?.let { mainHandler.removeCallbacks(it) }
        seek.setOnSeekBarChangeListener(VideoSeekBarListener(video, tvTime, isSeeking))
        if (video.isPlaying()) mainHandler.post(ticker)

        // Leaving the screen pauses the row (the adapter does it); it must not restart by itself
        // when its surface comes back.
        if (detachWatched.put(video, true) == null) {
            video.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}
                override fun onViewDetachedFromWindow(v: View) { playIntents[v]?.element = false }
            })
        }

        fun play() {
            video.setVolumeMuted(feedMuted)
            video.start()
            tvPlay.text = "⏸"
            mainHandler.removeCallbacks(ticker)
            mainHandler.post(ticker)
        }
        video.setOnPreparedListener { if (wantsPlay.element) play() }
        video.setOnErrorListener { _, _, _ ->
            wantsPlay.element = false
            tvPlay.text = "▶"
            // Released after the player's own callback returns.
            mainHandler.post { video.release() }
            Toast.makeText(ctx, ctx.getString(R.string.fv_play_err_offline), Toast.LENGTH_SHORT).show()
            true
        }
        tvPlay.setOnClickListener {
            when {
                video.isPlaying() -> {
                    wantsPlay.element = false
                    video.pause()
                    tvPlay.text = "▶"
                }
                video.isPrepared() -> { makeActive(video, tvPlay, wantsPlay); play() }
                else -> {
                    makeActive(video, tvPlay, wantsPlay)
                    tvPlay.text = "⏳"
                    video.setVideoURI(getPlayableVideoUri(ctx, rawUrl))
                }
            }
        }

        muteBtn.text = if (feedMuted) "🔇" else "🔊"
        muteBtn.setOnClickListener {
            feedMuted = !feedMuted
            video.setVolumeMuted(feedMuted)
            muteBtn.text = if (feedMuted) "🔇" else "🔊"
        }
    }

    /** The control bar at the bottom of a feed video container, built once per container. */
    private fun feedControls(container: ViewGroup): LinearLayout {
        container.findViewWithTag<LinearLayout>(TAG_BAR)?.let { return it }
        val ctx = container.context
        val white = android.graphics.Color.WHITE
        val bar = LinearLayout(ctx).apply {
            tag = TAG_BAR
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0x66000000)
            setPadding(16, 4, 16, 4)
        }
        bar.addView(TextView(ctx).apply {
            tag = TAG_PLAY; text = "▶"; textSize = 16f; setTextColor(white); setPadding(8, 4, 20, 4)
        })
        bar.addView(TextView(ctx).apply {
            tag = TAG_TIME; text = formatTimeMs(0); textSize = 12f; setTextColor(white)
        })
        bar.addView(SeekBar(ctx).apply {
            tag = TAG_SEEK; max = 1000
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        val lp = when (container) {
            is RelativeLayout -> RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) }
            is FrameLayout -> FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
            else -> ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        container.addView(bar, lp)
        return bar
    }

    /**
     * Binds a post's video on the details screen without loading it: a button under the video
     * plays it here (offline_play_here, or offline_play_cached when the file is downloaded) and
     * then pauses/resumes it; tapping the video itself opens it full screen. Binding the same
     * URL again (the post reloaded) leaves a started video alone.
     */
    fun bindLazyDetailVideo(videoView: VideoView, rawUrl: String?, onOpen: () -> Unit) {
        if (rawUrl.isNullOrBlank()) { videoView.visibility = View.GONE; return }
        videoView.visibility = View.VISIBLE
        val ctx = videoView.context
        val btn = detailButton(videoView)
        btn.visibility = View.VISIBLE
        if (boundUrls[videoView] == rawUrl) return
        boundUrls[videoView] = rawUrl
        videoView.stopPlayback()
        btn.text = ctx.getString(if (isVideoCached(ctx, rawUrl)) R.string.offline_play_cached else R.string.offline_play_here)

        val started = Ref.BooleanRef()
        val wantsPlay = Ref.BooleanRef()
        val btnRef = Ref.ObjectRef<TextView>().apply { element = btn }
        val playerRef = Ref.ObjectRef<MediaPlayer?>()
        playLabels[videoView] = btn
        playIntents[videoView] = wantsPlay
        val click = VideoActionClickListener(
            started, wantsPlay, btnRef, ctx, playerRef, videoView, rawUrl, View.OnClickListener { onOpen() }
        )
        btn.setOnClickListener(click)
        videoView.setOnClickListener(click)
    }

    /** The play button placed right after the VideoView in its parent, built once. */
    private fun detailButton(videoView: VideoView): TextView {
        val parent = videoView.parent as? ViewGroup
        val idx = parent?.indexOfChild(videoView) ?: -1
        (parent?.getChildAt(idx + 1) as? TextView)?.takeIf { it.tag == TAG_DETAIL_BTN }?.let { return it }
        val btn = TextView(videoView.context).apply {
            tag = TAG_DETAIL_BTN
            textSize = 14f
            gravity = Gravity.CENTER
            setTextColor(android.graphics.Color.parseColor("#2563EB"))
            setPadding(24, 16, 24, 16)
        }
        parent?.addView(btn, idx + 1, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return btn
    }

    /**
     * Clicks on a details video ([view] is the VideoView) or its button. [started]: the source is
     * set; [wantsPlay]: the user wants it playing (a returning surface resumes only then);
     * [btnRef]: the button; [playerRef]: the prepared player, null while loading. [listener]
     * opens the video full screen.
     */
    @Suppress("UNCHECKED_CAST")
    fun onVideoButtonClick(
        started: Ref.BooleanRef,
        wantsPlay: Ref.BooleanRef,
        btnRef: Ref.ObjectRef<*>,
        ctx: Context,
        playerRef: Ref.ObjectRef<*>,
        videoView: VideoView,
        url: String,
        listener: View.OnClickListener,
        view: View
    ) {
        val btn = btnRef.element as? TextView
        val player = playerRef as Ref.ObjectRef<MediaPlayer?>
        if (view === videoView) {
            if (videoView.isPlaying) videoView.pause()
            if (started.element) btn?.text = ctx.getString(R.string.offline_video_resume)
            wantsPlay.element = false
            listener.onClick(view)
            return
        }
        when {
            !started.element -> {
                started.element = true
                makeActive(videoView, btn, wantsPlay)
                btn?.text = ctx.getString(R.string.offline_video_loading)
                videoView.setOnPreparedListener { mp ->
                    player.element = mp
                    mp.isLooping = true
                    if (wantsPlay.element) {
                        videoView.start()
                        btn?.text = ctx.getString(R.string.offline_video_pause)
                    } else btn?.text = ctx.getString(R.string.offline_video_resume)
                }
                videoView.setOnErrorListener { _, _, _ ->
                    started.element = false
                    wantsPlay.element = false
                    player.element = null
                    videoView.stopPlayback()
                    btn?.text = ctx.getString(if (isVideoCached(ctx, url)) R.string.offline_play_cached else R.string.offline_play_here)
                    Toast.makeText(ctx, ctx.getString(R.string.fv_play_err_offline), Toast.LENGTH_SHORT).show()
                    true
                }
                videoView.setVideoURI(getPlayableVideoUri(ctx, url))
            }
            // Still loading: the prepared listener starts it.
            player.element == null -> Unit
            videoView.isPlaying -> {
                wantsPlay.element = false
                videoView.pause()
                btn?.text = ctx.getString(R.string.offline_video_resume)
            }
            else -> {
                makeActive(videoView, btn, wantsPlay)
                videoView.start()
                btn?.text = ctx.getString(R.string.offline_video_pause)
            }
        }
    }
}
