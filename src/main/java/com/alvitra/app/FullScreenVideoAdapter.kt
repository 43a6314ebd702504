/*
 * Shows a list of posts as full-screen video pages, binding author, caption, counters and menus
 * onto each page and reporting user actions through the constructor callbacks. A full bind
 * detaches the page's player and shows the loading spinner before the metadata is drawn. Partial
 * binds with the two payload keys redraw only the metadata or the mute icon. Caption expansion is
 * remembered per post id in adapter-wide state that outlives recycled holders. Taps on the video
 * are split into delayed single taps and double taps, and a double tap also floats an animated
 * heart over the touch point.
 */
package com.alvitra.app

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import de.hdodenhof.circleimageview.CircleImageView

class FullScreenVideoAdapter(
    private val videos: List<Post>,
    private val currentUserId: Int,
    private val getBottomInset: () -> Int,
    private val isMuted: () -> Boolean,
    private val onToggleMute: () -> Unit,
    private val onVideoTap: (VideoViewHolder) -> Unit,
    private val onLikeClick: (Post, Int) -> Unit,
    private val onCommentClick: (Post) -> Unit,
    private val onAuthorClick: (Post) -> Unit,
    private val onDoubleTapLike: (Post, Int) -> Unit = { _, _ -> },
    private val onShareClick: (Post, Int) -> Unit = { _, _ -> },
    private val isCompactMode: () -> Boolean = { false },
    private val onNotInterestedClick: (Post, Int) -> Unit = { _, _ -> },
    private val onUnfollowClick: (Post, Int) -> Unit = { _, _ -> },
    private val onReportClick: (Post, Int) -> Unit = { _, _ -> },
    private val onBlockClick: (Post, Int) -> Unit = { _, _ -> }
) : RecyclerView.Adapter<FullScreenVideoAdapter.VideoViewHolder>() {

    // Ids of posts whose caption the user expanded. The set lives on the adapter rather than the
    // holder, so a post keeps its expanded state after its page is recycled and rebound.
    private val expandedCaptions = mutableSetOf<Int>()

    // Looks up every view of one page once, when the holder is created, so later binds never
    // repeat the lookups.
    class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val playerView: PlayerView = view.findViewById(R.id.playerView)
        val heartOverlayContainer: FrameLayout = view.findViewById(R.id.heartOverlayContainer)
        val progressLoading: ProgressBar = view.findViewById(R.id.progressVideoLoading)
        val tvPlayState: TextView = view.findViewById(R.id.tvVideoPlayState)
        val layoutBottomBar: LinearLayout = view.findViewById(R.id.layoutBottomBarVideo)
        val layoutSideActions: LinearLayout = view.findViewById(R.id.layoutVideoSideActions)
        val layoutAuthor: LinearLayout = view.findViewById(R.id.layoutVideoAuthor)
        val imgAvatar: CircleImageView = view.findViewById(R.id.imgVideoAuthorAvatar)
        val tvAuthorName: TextView = view.findViewById(R.id.tvVideoAuthorName)
        val tvTime: TextView = view.findViewById(R.id.tvVideoTime)
        val tvCaption: TextView = view.findViewById(R.id.tvVideoCaption)
        val tvToggleCaption: TextView = view.findViewById(R.id.tvToggleVideoCaption)

        val btnLike: MaterialButton = view.findViewById(R.id.btnLikeVideo)
        val btnComment: MaterialButton = view.findViewById(R.id.btnCommentVideo)
        val btnShare: MaterialButton = view.findViewById(R.id.btnShareVideo)
        val tvViews: TextView = view.findViewById(R.id.tvViewsFullVideo)
        val btnMute: MaterialButton = view.findViewById(R.id.btnMuteFullVideo)
        val btnMore: MaterialButton = view.findViewById(R.id.btnMoreFullVideo)
    }

    // Payload keys for partial rebinds; the partial bind ignores any other payload value.
    companion object {
        const val PAYLOAD_MUTE = "PAYLOAD_MUTE"
        const val PAYLOAD_METADATA = "PAYLOAD_METADATA"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_full_screen_video, parent, false)
        return VideoViewHolder(view)
    }

    // Full bind: a reused holder may still carry the last item's player, so it is detached and the
    // spinner is shown before the new post's metadata is drawn.
    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        holder.playerView.player = null
        holder.progressLoading.visibility = View.VISIBLE
        holder.tvPlayState.visibility = View.GONE
        bindMetadata(holder, videos[position])
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int, payloads: MutableList<Any>) {
        // No payloads means a full rebind, which the base class routes to the two-argument
        // overload above.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }
        
        // Both keys may arrive together, so each is checked on its own. Neither branch touches the
        // player, so attached playback continues.
        if (payloads.contains(PAYLOAD_METADATA)) {
            bindMetadata(holder, videos[position])
        }

        if (payloads.contains(PAYLOAD_MUTE)) {
            holder.btnMute.text = if (isMuted()) "🔇" else "🔊"
        }
    }

    // Draws everything except playback. It can run repeatedly on the same holder because every
    // view state and listener is overwritten rather than added to.
    private fun bindMetadata(holder: VideoViewHolder, post: Post) {
        val compact = isCompactMode()
        // Compact mode ignores the inset. The values are raw pixels: with an inset of 48, the bar
        // gets a bottom padding of 70 and the side actions a bottom margin of 84; in compact mode
        // they get 22 and 36.
        val bottomInset = if (compact) 0 else getBottomInset()
        holder.layoutBottomBar.setPadding(
            holder.layoutBottomBar.paddingLeft,
            holder.layoutBottomBar.paddingTop,
            holder.layoutBottomBar.paddingRight,
            bottomInset + 22
        )
        // The cast requires the side actions to sit directly inside a FrameLayout. The params are
        // assigned back so that the new margin takes effect in the next layout.
        val sideLp = holder.layoutSideActions.layoutParams as FrameLayout.LayoutParams
        sideLp.bottomMargin = bottomInset + 36
        holder.layoutSideActions.layoutParams = sideLp

        // Author
        if (post.user_id > 0) {
            // Posts without a positive user id hide the author row with INVISIBLE, which keeps its
            // space in the layout.
            holder.layoutAuthor.visibility = View.VISIBLE
            holder.tvAuthorName.text = post.username
            holder.tvTime.text = if (post.created_at.isNotEmpty()) {
                TimeFormatter.formatRelativeTime(post.created_at)
            } else ""

            val imgUrl = post.profile_image_url
            if (!imgUrl.isNullOrEmpty()) {
                // A relative image path is prefixed with a fixed host; a value starting with http
                // is used as is.
                val fullUrl = if (imgUrl.startsWith("http")) imgUrl else "https://media.example$imgUrl"
                Glide.with(holder.itemView.context)
                    .load(fullUrl)
                    .placeholder(android.R.drawable.ic_menu_myplaces)
                    .into(holder.imgAvatar)
            } else {
                // Clearing cancels any pending Glide load into this reused view, so a previous
                // author's avatar cannot arrive late.
                Glide.with(holder.itemView.context).clear(holder.imgAvatar)
                holder.imgAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)
            }

            holder.layoutAuthor.setOnClickListener { onAuthorClick(post) }
        } else {
            holder.layoutAuthor.visibility = View.INVISIBLE
        }

        // Caption Text
        if (post.content.isNotBlank()) {
            holder.tvCaption.visibility = View.VISIBLE
            holder.tvCaption.text = post.content

            // Apply caption collapse logic locally
            fun applyCapState(expanded: Boolean) {
                if (expanded) {
                    holder.tvCaption.maxLines = 50
                    holder.tvCaption.ellipsize = null
                    holder.tvToggleCaption.text = holder.itemView.context.getString(com.alvitra.app.R.string.fv_show_less)
                } else {
                    holder.tvCaption.maxLines = 2
                    holder.tvCaption.ellipsize = TextUtils.TruncateAt.END
                    holder.tvToggleCaption.text = holder.itemView.context.getString(com.alvitra.app.R.string.common_show_more)
                }
            }

            val isExpanded = expandedCaptions.contains(post.id)
            applyCapState(isExpanded)

            // Short single-line captions only show the toggle once the laid-out text turns out to be truncated
            if (post.content.length > 70 || post.content.contains("\n")) {
                holder.tvToggleCaption.visibility = View.VISIBLE
            } else {
                holder.tvToggleCaption.visibility = View.GONE
                // Posting waits until the TextView has been laid out, since its layout is null
                // before that.
                holder.tvCaption.post {
                    val layout = holder.tvCaption.layout
                    if (layout != null) {
                        val lines = layout.lineCount
                        if (lines > 2 || (lines > 0 && layout.getEllipsisCount(lines - 1) > 0)) {
                            holder.tvToggleCaption.visibility = View.VISIBLE
                        }
                    }
                }
            }

            // Flips this post's membership in the shared set and restyles this holder directly,
            // without notifying the adapter.
            holder.tvToggleCaption.setOnClickListener {
                if (expandedCaptions.contains(post.id)) {
                    expandedCaptions.remove(post.id)
                    applyCapState(false)
                } else {
                    expandedCaptions.add(post.id)
                    applyCapState(true)
                }
            }
        } else {
            holder.tvCaption.visibility = View.GONE
            holder.tvToggleCaption.visibility = View.GONE
        }

        // Action buttons — rebind live state every call
        if (post.id > 0 && currentUserId != -1) {
            holder.btnLike.visibility = View.VISIBLE
            holder.btnComment.visibility = View.VISIBLE
            holder.btnShare.visibility = View.VISIBLE
            holder.tvViews.visibility = View.VISIBLE

            val isLiked = post.is_liked_by_me == true
            val likeEmoji = if (isLiked) "❤️" else "🤍"
            holder.btnLike.text = "$likeEmoji\n${post.likes_count ?: 0}"
            holder.btnComment.text = "💬\n${post.comments_count ?: 0}"
            holder.btnShare.text = "🔄\n${post.shares_count}"
            holder.tvViews.text = "👁️\n${post.views_count}"

            // Like and share look the post up by the holder's position at click time, so they act
            // on whatever entry the list holds then. Comment uses the post captured at bind time.
            holder.btnLike.setOnClickListener {
                val idx = holder.adapterPosition
                if (idx != RecyclerView.NO_POSITION) onLikeClick(videos[idx], idx)
            }
            holder.btnComment.setOnClickListener { onCommentClick(post) }
            holder.btnShare.setOnClickListener {
                val idx = holder.adapterPosition
                if (idx != RecyclerView.NO_POSITION) onShareClick(videos[idx], idx)
            }
        } else {
            holder.btnLike.visibility = View.GONE
            holder.btnComment.visibility = View.GONE
            holder.btnShare.visibility = View.GONE
            holder.tvViews.visibility = View.GONE
        }

        // Audio mute dynamic state
        holder.btnMute.text = if (isMuted()) "🔇" else "🔊"
        // The icon is set only during binds, such as a PAYLOAD_MUTE rebind; the click itself only
        // calls back.
        holder.btnMute.setOnClickListener { onToggleMute() }

        // More menu (unfollow / not interested / report / block)
        if (post.id > 0 && post.user_id > 0 && post.user_id != currentUserId) {
            // The menu is offered only on other users' posts where both ids are positive.
            holder.btnMore.visibility = View.VISIBLE
            holder.btnMore.setOnClickListener { v ->
                val idx = holder.adapterPosition
                if (idx == RecyclerView.NO_POSITION) return@setOnClickListener
                val p = videos[idx]
                // Unfollow (id 1) is added when the author is followed, and not interested (id 2)
                // otherwise, so exactly one of the two appears. Report (3) and block (4) are
                // always added. The skipped entry's -1 is never a real item id, so its branch
                // cannot match.
                val popup = PopupMenu(v.context, v)
                val unfollowId = if (p.is_following == true) 1 else -1
                val niId = if (p.is_following != true) 2 else -1
                val reportId = 3
                val blockId = 4
                if (unfollowId != -1) popup.menu.add(0, unfollowId, 0, v.context.getString(com.alvitra.app.R.string.post_menu_unfollow))
                if (niId != -1) popup.menu.add(0, niId, 0, v.context.getString(com.alvitra.app.R.string.post_menu_not_interested))
                popup.menu.add(0, reportId, 0, v.context.getString(com.alvitra.app.R.string.fv_menu_report_video))
                popup.menu.add(0, blockId, 0, v.context.getString(com.alvitra.app.R.string.fv_menu_block_user))
                popup.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        unfollowId -> onUnfollowClick(p, idx)
                        niId -> onNotInterestedClick(p, idx)
                        reportId -> onReportClick(p, idx)
                        blockId -> onBlockClick(p, idx)
                        else -> {}
                    }
                    true
                }
                popup.show()
            }
        } else {
            holder.btnMore.visibility = View.GONE
        }

        // This runs last so it overrides the visibility set above. It hides the bar, the counters
        // and the menu, while the mute button stays.
        if (compact) {
            holder.layoutBottomBar.visibility = View.GONE
            holder.btnLike.visibility = View.GONE
            holder.btnComment.visibility = View.GONE
            holder.btnShare.visibility = View.GONE
            holder.tvViews.visibility = View.GONE
            holder.btnMore.visibility = View.GONE
        } else {
            holder.layoutBottomBar.visibility = View.VISIBLE
        }

        // Configure tap / double-tap handling on the video frame
        setupVideoTouchGestures(holder)
    }

    override fun onViewRecycled(holder: VideoViewHolder) {
        holder.playerView.player = null
        super.onViewRecycled(holder)
    }

    override fun getItemCount(): Int = videos.size

    // Tap state lives in locals captured by the listener, so each bind starts its own tap
    // tracking.
    private fun setupVideoTouchGestures(holder: VideoViewHolder) {
        val handler = Handler(Looper.getMainLooper())
        var lastTapTime: Long = 0
        var isDoubleTapPresumed = false
        var downX = 0f
        var downY = 0f

        val singleTapRunnable = Runnable {
            isDoubleTapPresumed = false
            onVideoTap(holder)
        }

        holder.playerView.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                // Returning true on DOWN is what lets the listener receive the matching UP.
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    true
                }
                MotionEvent.ACTION_UP -> {
                    val dx = Math.abs(event.x - downX)
                    val dy = Math.abs(event.y - downY)
                    // A finger that moves 25 px or more on either axis counts as a swipe and
                    // produces no tap.
                    val isClick = dx < 25f && dy < 25f

                    if (isClick) {
                        val currentTime = System.currentTimeMillis()
                        val elapsed = currentTime - lastTapTime

                        // The window widens from 280 to 450 ms after a double tap, so fast
                        // repeated taps keep counting as double taps. With taps at 0, 200 and 600
                        // ms, the single tap scheduled at 0 is cancelled at 200, and hearts appear
                        // at 200 and 600. A tap at 1200 ms comes 600 ms after the last, so it
                        // schedules a single tap.
                        val threshold = if (isDoubleTapPresumed) 450L else 280L

                        if (elapsed <= threshold) {
                            // Double tap: cancel the pending single tap, show a heart and report the like
                            handler.removeCallbacks(singleTapRunnable)
                            isDoubleTapPresumed = true
                            lastTapTime = currentTime

                            spawnFloatingHeart(holder.heartOverlayContainer, event.x, event.y)

                            val pos = holder.adapterPosition
                            if (pos != RecyclerView.NO_POSITION) {
                                onDoubleTapLike(videos[pos], pos)
                            }
                        } else {
                            // Single tap: deliver it after the double-tap window has passed
                            isDoubleTapPresumed = false
                            lastTapTime = currentTime
                            handler.removeCallbacks(singleTapRunnable)
                            // The delay equals the normal window, so the single tap fires only if
                            // no second tap lands within 280 ms.
                            handler.postDelayed(singleTapRunnable, 280L)
                        }
                    }
                    true
                }
                else -> false
            }
        }
    }

    // Adds a short-lived heart to the overlay and removes it when its animation ends, so hearts do
    // not pile up in the container.
    private fun spawnFloatingHeart(container: FrameLayout, x: Float, y: Float) {
        val ctx = container.context

        val heartView = TextView(ctx).apply {
            text = "❤️"
            // The text size is in sp. Each heart gets a size from 42 to 58 and a tilt of up to 22
            // degrees either way.
            textSize = (42..58).random().toFloat()
            rotation = (-22..22).random().toFloat()
            scaleX = 0.2f
            scaleY = 0.2f
            alpha = 1.0f
        }

        // The box is 96 dp square. At density 3 that is 288 px, and a tap at (500, 800) gives
        // margins of 356 and 656, which centres the heart on the finger.
        val sizePx = (96 * ctx.resources.displayMetrics.density).toInt()
        val lp = FrameLayout.LayoutParams(sizePx, sizePx)

        // Center the heart over finger coordinates
        lp.leftMargin = (x - sizePx / 2f).toInt()
        lp.topMargin = (y - sizePx / 2f).toInt()
        heartView.gravity = Gravity.CENTER

        container.addView(heartView, lp)

        // Pop in, then float upwards while fading out
        heartView.animate()
            .scaleX(1.25f)
            .scaleY(1.25f)
            .setDuration(140L)
            .setInterpolator(OvershootInterpolator())
            .withEndAction {
                // This second phase starts only after the 140 ms pop: over 580 ms the heart rises
                // 240 px, shrinks to 0.95 and fades out.
                heartView.animate()
                    .translationYBy(-240f)
                    .scaleX(0.95f)
                    .scaleY(0.95f)
                    .alpha(0.0f)
                    .setDuration(580L)
                    .withEndAction {
                        container.removeView(heartView)
                    }
                    .start()
            }
            .start()
    }
}
