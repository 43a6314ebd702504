/*
 * Feeds a RecyclerView with a mixed list of rows: an optional offline banner, an optional composer
 * row (stories bar, status composer and feed filters, or a guest banner), the posts, guest promo
 * cards placed after every eight posts for logged-out viewers, and an optional loading footer. Row
 * positions are worked out on every call from shared state (banner message, composer flag, post
 * count, promo eligibility, loading flag), so getItemViewType, getItemCount and the post-index
 * mapping in onBindViewHolder must stay in step. Post rows send each user action to the
 * constructor callbacks. The host pushes new data through the update methods, which refresh either
 * the composer row (when shown) or the whole list. Inline video players in post rows are paused on
 * detach, and released on recycle or when a row is rebound to a post without video.
 */
package com.alvitra.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.button.MaterialButton

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Stateful list adapter whose lambdas are the only way it talks back to the host. Optional
 * callbacks left null make their buttons do nothing, and callbacks with empty defaults are called
 * but have no effect.
 */
class PostsAdapter(
    private var posts: List<Post>,
    private val currentUserId: Int,
    private var currentUsername: String,
    private var walletBalance: String = "0.000",
    private val showComposer: Boolean = true,
    private val onLikeClick: (Post) -> Unit,
    private val onCommentClick: (Post) -> Unit,
    private val onComposerClick: () -> Unit,
    private val onTransferClick: () -> Unit,
    private val onReceiveClick: () -> Unit,
    private val onTopupClick: () -> Unit,
    private val onEditPost: (Post) -> Unit,
    private val onDeletePost: (Post) -> Unit,
    private val onFollowClick: (Post) -> Unit,
    private val onMessageClick: (Post) -> Unit,
    private val onSupportClick: (Post) -> Unit = {},
    private val onAvatarClick: (Post) -> Unit = {},
    private val onBlockClick: (Post) -> Unit = {},
    private val onReportClick: (Post) -> Unit = {},
    private val onNotInterestedClick: (Post) -> Unit = {},
    private var currentUserProfileImage: String? = null,
    private val onRetryConnectionClick: (() -> Unit)? = null,
    private val onMutePost: (Post) -> Unit = {},
    internal val onFeedFilterChanged: ((sort: String, categoryId: Int?) -> Unit)? = null,
    private val showFeedFilters: Boolean = true,
    private val onGuestLoginClick: (() -> Unit)? = null,
    private val onGuestRegisterClick: (() -> Unit)? = null,
    private val enableGuestPromoCards: Boolean = false,
    private val onShareClick: (Post) -> Unit = {},
    private val onStoryGroupClick: ((Int) -> Unit)? = null,
    private val onAddStoryClick: (() -> Unit)? = null,
    private val onLoadMoreStoriesClick: (() -> Unit)? = null,
    private val onReactEmoji: (Post, String) -> Unit = { _, _ -> },
    private val onLikesCountClick: (Post) -> Unit = {},
    private val onLiveClick: (() -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // The view-type constants are handed between getItemViewType and onCreateViewHolder. Their
    // values only need to be distinct, and the banner's -1 is simply one of them.
    companion object {
        private const val TYPE_OFFLINE_BANNER = -1
        private const val TYPE_COMPOSER = 0
        private const val TYPE_POST = 1
        private const val TYPE_LOADING_FOOTER = 2
        private const val TYPE_GUEST_PROMO = 3
        /**
         * Number of posts before each guest promo card. With 20 posts, promoCount gives 20 / 8 = 2
         * cards, placed after the 8th and the 16th post.
         */
        private const val PROMO_INTERVAL = 8

        // Used by PostMenuItemClickListener. Absent items carry -1, which no menu item has. Pin
        // and spoiler have no callback in this adapter, so their taps do nothing here.
        fun handlePostMenuClick(
            position: Int, anchor: View, post: Post, ownerId: Int, viewerId: Int, pinnedPostId: Int,
            adapter: PostsAdapter, editItemId: Int, deleteItemId: Int, pinItemId: Int,
            reportItemId: Int, shareItemId: Int, spoilerItemId: Int, item: android.view.MenuItem
        ): Boolean {
            // Each item id that is present is distinct, so a tap reaches at most one callback, and
            // an unmatched id falls through with no action.
            when (item.itemId) {
                editItemId -> adapter.onEditPost(post)
                deleteItemId -> adapter.onDeletePost(post)
                reportItemId -> adapter.onReportClick(post)
                shareItemId -> adapter.onShareClick(post)
            }
            // Like the adapter's own popup, every tap is reported as handled.
            return true
        }
    }

    // Header and story state. A non-null banner message is what inserts the banner row, and the
    // story fields are copied into the StoriesAdapter each time the composer row is bound.
    private var offlineBannerMessage: String? = null
    private var storyGroups: List<StoryGroup> = emptyList()
    private var hasMoreStories = false
    private var isLoadingMoreStories = false
    private var totalStoryGroups = 0

    // Only the composer row holds the stories bar, so only that row is refreshed. When
    // showComposer is false the values are stored but nothing is redrawn. The composer sits at
    // position 1 when the banner is shown, otherwise at 0.
    fun updateStories(groups: List<StoryGroup>, hasMore: Boolean = false, isLoadingMore: Boolean = false, totalGroups: Int = groups.size) {
        storyGroups = groups
        hasMoreStories = hasMore
        isLoadingMoreStories = isLoadingMore
        totalStoryGroups = totalGroups
        if (showComposer) {
            // Rebinding the composer row runs the StoriesAdapter update path in onBindViewHolder,
            // so the stories list is not rebuilt from scratch.
            notifyItemChanged(if (hasBanner()) 1 else 0)
        }
    }
    // Filter state is owned here as well as by the host. The sort is one of the keys listed in
    // bindFeedFilters, and a null category means all categories.
    private var feedCategories: List<CategoryItem> = emptyList()
    internal var selectedFeedSort: String = "newest"
    internal var selectedFeedCategoryId: Int? = null

    private fun hasBanner() = offlineBannerMessage != null
    // Count of rows above the first post: 0, 1 or 2, depending on the banner and the composer.
    private fun headerCount() = (if (hasBanner()) 1 else 0) + (if (showComposer) 1 else 0)
    // Promo cards appear only when the feature is enabled, the viewer has no positive user id, and
    // there are at least eight posts. Below that threshold promoCount is 0 and positions map
    // straight onto posts.
    private fun hasPromoCards(): Boolean =
        enableGuestPromoCards && currentUserId <= 0 && posts.size >= PROMO_INTERVAL
    private fun promoCount(): Int =
        if (hasPromoCards()) posts.size / PROMO_INTERVAL else 0

    // The order of the checks matters. The banner, composer and footer are fixed slots tested
    // first, and the promo test is applied only to positions after the headers. With the banner
    // and composer shown, position 10 gives rel 8, and 8 % 9 == 8, so it is a promo. Position 11
    // gives rel 9, which is a post.
    override fun getItemViewType(position: Int): Int {
        if (hasBanner() && position == 0) return TYPE_OFFLINE_BANNER
        val composerPos = if (hasBanner()) 1 else 0
        if (showComposer && position == composerPos) return TYPE_COMPOSER
        // The footer takes the last position before any promo test, so it can never be mistaken
        // for a promo or a post.
        if (isLoadingMorePosts && position == itemCount - 1) return TYPE_LOADING_FOOTER
        if (hasPromoCards()) {
            val rel = position - headerCount()
            val stride = PROMO_INTERVAL + 1
            // Each block of nine rows holds eight posts followed by one promo, so promos fall at
            // rel 8, 17, 26 and so on.
            if (rel >= 0 && (rel % stride) == PROMO_INTERVAL) return TYPE_GUEST_PROMO
        }
        return TYPE_POST
    }

    private val footerCount get() = if (isLoadingMorePosts) 1 else 0
    // Example: banner and composer shown, 16 posts with promos, and loading more gives 16 + 2 + 2
    // + 1 = 21 rows.
    override fun getItemCount(): Int = posts.size + headerCount() + promoCount() + footerCount

    // The composer and post rows are inflated from layouts. The banner, footer and promo rows are
    // built in code, and their child views are passed into their holders so binding needs no view
    // lookups.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_OFFLINE_BANNER -> {
                // Programmatically build a warm warning banner — no XML needed
                val ctx = parent.context
                // Margins, padding, stroke width and corner radius here are raw pixel values, so
                // they do not scale with screen density.
                val card = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT
                    ).apply { setMargins(24, 16, 24, 12) }
                    setPadding(32, 24, 32, 24)
                    background = android.graphics.drawable.GradientDrawable().apply {
                        setColor(Color.parseColor("#FFFBEB"))
                        setStroke(2, Color.parseColor("#F59E0B"))
                        cornerRadius = 24f
                    }
                }
                val tvMsg = TextView(ctx).apply {
                    setTextColor(Color.parseColor("#92400E"))
                    textSize = 13.5f
                    setLineSpacing(6f, 1f)
                }
                card.addView(tvMsg)
                OfflineBannerViewHolder(card, tvMsg)
            }
            TYPE_COMPOSER -> ComposerViewHolder(inflater.inflate(R.layout.item_composer, parent, false))
            TYPE_LOADING_FOOTER -> {
                val ctx = parent.context
                // The spinner and label sit side by side and are centred. The footer has no bound
                // data, so it stays the same for its whole life.
                val footer = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER
                    layoutParams = RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT
                    )
                    setPadding(24, 24, 24, 32)
                }
                val pb = ProgressBar(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams(56, 56)
                }
                val tv = TextView(ctx).apply {
                    text = context.getString(R.string.feed_loading_more)
                    textSize = 13f
                    setTextColor(0xFF6B7280.toInt())
                }
                footer.addView(pb)
                footer.addView(tv)
                LoadingFooterViewHolder(footer)
            }
            TYPE_GUEST_PROMO -> {
                val ctx = parent.context
                val card = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    // The card takes its layout direction from LocaleHelper, so the button order
                    // and the margins follow that direction rather than the view's default.
                    layoutDirection = LocaleHelper.layoutDir(context)
                    layoutParams = RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT
                    ).apply { setMargins(24, 12, 24, 12) }
                    setPadding(36, 28, 36, 28)
                    background = GradientDrawable().apply {
                        setColor(Color.parseColor("#F0F9FF"))
                        setStroke(2, Color.parseColor("#BAE6FD"))
                        cornerRadius = 28f
                    }
                }
                val tvTitle = TextView(ctx).apply {
                    textSize = 15.5f
                    setTextColor(Color.parseColor("#0F172A"))
                    setTypeface(null, android.graphics.Typeface.BOLD)
                }
                val tvDesc = TextView(ctx).apply {
                    textSize = 13f
                    setTextColor(Color.parseColor("#334155"))
                    setPadding(0, 10, 0, 20)
                    setLineSpacing(5f, 1f)
                }
                val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
                // Both buttons use width 0 with weight 1, so each takes half the row, and their
                // 12px end and start margins leave a 24px gap between them.
                val btnReg = MaterialButton(ctx).apply {
                    text = context.getString(R.string.composer_register_free)
                    textSize = 12.5f
                    setTextColor(Color.WHITE)
                    setBackgroundColor(Color.parseColor("#2563EB"))
                    cornerRadius = 20
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                        marginEnd = 12
                    }
                }
                // Built with the Material outlined button style, so the login button looks
                // secondary next to the filled register button.
                val btnLog = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                    text = context.getString(R.string.guest_dialog_login)
                    textSize = 12.5f
                    setTextColor(Color.parseColor("#1D4ED8"))
                    cornerRadius = 20
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                        marginStart = 12
                    }
                }
                row.addView(btnReg)
                row.addView(btnLog)
                card.addView(tvTitle)
                card.addView(tvDesc)
                card.addView(row)
                GuestPromoViewHolder(card, tvTitle, tvDesc, btnReg, btnLog)
            }
            else -> PostViewHolder(inflater.inflate(R.layout.item_post, parent, false))
        }
    }

    // Dispatches on the holder's class rather than on the view type. Each branch must reset every
    // view it touches, because holders are reused across items.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is OfflineBannerViewHolder -> { holder.tvMessage.text = offlineBannerMessage ?: "" }
        is LoadingFooterViewHolder -> { /* static view */ }
            is GuestPromoViewHolder -> {
                holder.tvTitle.text = holder.itemView.context.getString(R.string.guest_promo_title)
                holder.tvDesc.text = holder.itemView.context.getString(
                    R.string.guest_promo_desc,
                    GuestAuthHelper.getAccountName(holder.itemView.context))
                // Listeners are set on every bind. A null guest callback turns the tap into a
                // no-op.
                holder.btnRegister.setOnClickListener { onGuestRegisterClick?.invoke() }
                holder.btnLogin.setOnClickListener { onGuestLoginClick?.invoke() }
            }
            is ComposerViewHolder -> {
                bindFeedFilters(holder)
                // A viewer with no positive user id gets the guest banner in place of both the
                // stories bar and the composer. The feed filters above are still bound for them.
                if (currentUserId <= 0) {
                    holder.cardStoriesBar?.visibility = View.GONE
                    holder.cardComposer?.visibility = View.GONE
                    holder.cardGuestBanner?.visibility = View.VISIBLE
                    holder.tvGuestBannerBadge?.text = holder.itemView.context.getString(
                        R.string.guest_banner_badge,
                        GuestAuthHelper.getAccountName(holder.itemView.context))
                    holder.tvGuestBannerDesc?.text = GuestAuthHelper.getWelcomeText(holder.itemView.context)
                    holder.btnGuestBannerLogin?.setOnClickListener { onGuestLoginClick?.invoke() }
                    holder.btnGuestBannerRegister?.setOnClickListener { onGuestRegisterClick?.invoke() }
                    // The language picker opens only when the row's context is a SelaBaseActivity.
                    // In any other context the tap does nothing.
                    holder.btnGuestBannerLang?.setOnClickListener {
                        (holder.itemView.context as? SelaBaseActivity)?.let { act ->
                            LocaleHelper.showLanguagePickerDialog(act)
                        }
                    }
                } else {
                // Stories bar
                holder.cardStoriesBar?.visibility = View.VISIBLE
                // The layout manager is created only once per RecyclerView. An existing
                // StoriesAdapter is updated in place, and a new one is made only when the view has
                // none or a different kind.
                holder.recyclerStories?.let { rv ->
                    if (rv.layoutManager == null) {
                        rv.layoutManager = LinearLayoutManager(rv.context, RecyclerView.HORIZONTAL, false)
                    }
                    val currentAdapter = rv.adapter
                    if (currentAdapter is StoriesAdapter) {
                        currentAdapter.updateData(storyGroups, currentUserProfileImage, hasMoreStories, isLoadingMoreStories, totalStoryGroups)
                    } else {
                        rv.adapter = StoriesAdapter(
                            groups = storyGroups,
                            myProfileImageUrl = currentUserProfileImage,
                            hasMore = hasMoreStories,
                            isLoadingMore = isLoadingMoreStories,
                            totalGroups = totalStoryGroups,
                            onGroupClick = { index -> onStoryGroupClick?.invoke(index) },
                            onAddClick = { onAddStoryClick?.invoke() },
                            onLoadMoreClick = { onLoadMoreStoriesClick?.invoke() }
                        )
                    }
                }

                // Status composer
                holder.cardComposer?.visibility = View.VISIBLE
                holder.cardGuestBanner?.visibility = View.GONE
                // The composer prompt is formatted with the current username, so
                // updateCurrentUsername needs the composer rebind it triggers.
                holder.tvComposerHint.text =
                    holder.itemView.context.getString(R.string.composer_whats_on_mind_user, currentUsername)
                holder.btnComposer.setOnClickListener { onComposerClick() }
                // The live button is shown only when the host supplied onLiveClick, and its
                // listener is still set safely through the optional call.
                holder.btnComposerLive?.let { liveBtn ->
                    liveBtn.visibility = if (onLiveClick != null) View.VISIBLE else View.GONE
                    liveBtn.setOnClickListener { onLiveClick?.invoke() }
                }
                // The profile image is a mutable property, so Kotlin cannot smart-cast it after
                // the emptiness check, hence the non-null assertions. A value that does not start
                // with http is treated as a path and gets the fixed host prepended.
                if (!currentUserProfileImage.isNullOrEmpty()) {
                    val fullUrl = if (currentUserProfileImage!!.startsWith("http"))
                        currentUserProfileImage!! else "https://feed.example${currentUserProfileImage}"
                    Glide.with(holder.itemView.context)
                        .load(fullUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(android.R.drawable.ic_menu_myplaces)
                        .into(holder.imgComposerAvatar)
                } else {
                    holder.imgComposerAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)
                }
                }
                return
            }
            is PostViewHolder -> {
                // Maps the adapter position back to a posts index by subtracting the headers and
                // one slot for each promo before it. With promos, relPos 9 gives 9 - 9 / 9 = 8,
                // which is the ninth post. relPos 18 gives 18 - 2 = 16.
                val relPos = position - headerCount()
                val realPosition = if (hasPromoCards()) {
                    relPos - (relPos / (PROMO_INTERVAL + 1))
                } else {
                    relPos
                }
                // Any position that does not map into the posts list leaves the row without
                // binding.
                if (realPosition < 0 || realPosition >= posts.size) return
                val post = posts[realPosition]

                // Username & time
                VerifiedBadgeHelper.setNameWithBadge(holder.tvUsername, post.username, post.is_verified)
                holder.tvTime.text = TimeFormatter.formatRelativeTime(post.created_at)
                // ── Attribute tags (category / location / comment privacy) ──
                val metaList = mutableListOf<String>()
                if (!post.category_name.isNullOrBlank()) {
                    // When the category has no icon a default tag emoji is used, and trim removes
                    // stray spaces around the result.
                    metaList.add("${post.category_icon ?: "🏷️"} ${post.category_name}".trim())
                }
                val loc = listOfNotNull(
                    post.country?.takeIf { it.isNotBlank() },
                    post.city?.takeIf { it.isNotBlank() },
                    post.district?.takeIf { it.isNotBlank() }
                )
                if (loc.isNotEmpty()) metaList.add("📍 " + loc.joinToString(" - "))
                // Any other comment_privacy value, including null, adds no tag.
                when (post.comment_privacy) {
                    "mutual" -> metaList.add(holder.itemView.context.getString(R.string.post_comment_limit_mutual))
                    "following" -> metaList.add(holder.itemView.context.getString(R.string.post_comment_limit_following))
                    "nobody" -> metaList.add(holder.itemView.context.getString(R.string.post_comment_limit_nobody))
                }
                holder.tvMetaTags?.let { tv ->
                    if (metaList.isNotEmpty()) {
                        tv.text = metaList.joinToString("  •  ")
                        tv.visibility = View.VISIBLE
                    } else {
                        tv.visibility = View.GONE
                    }
                }

                // A live invite is embedded in the text as a bracketed SELA_LIVE token carrying
                // digits. The token, and one newline before it, are stripped from the displayed
                // body. For example, "Join me\n[SELA_LIVE:42]" shows "Join me" and gives room 42.
                val liveMarker = Regex("\\[SELA_LIVE:(\\d+)\\]").find(post.content)
                val postBodyText = liveMarker
                    ?.let { post.content.replace(Regex("\\n?\\[SELA_LIVE:\\d+\\]"), "").trim() }
                    ?: post.content
                LinkSafetyHelper.applySafeLinks(holder.tvContent, postBodyText)
                holder.btnLiveInvite?.let { btn ->
                    val liveRoomId = liveMarker?.groupValues?.getOrNull(1)?.toIntOrNull()
                    // The invite button appears only for a positive room id. Otherwise its
                    // listener is removed, so a reused row cannot open a room from an earlier
                    // post.
                    if (liveRoomId != null && liveRoomId > 0) {
                        btn.visibility = View.VISIBLE
                        btn.setOnClickListener {
                            val ctx = holder.itemView.context
                            // Guests are routed to the sign-in prompt with a live-specific reason
                            // instead of opening the room, and that prompt only runs when the
                            // context is an Activity.
                            if (GuestAuthHelper.isGuest(ctx)) {
                                (ctx as? Activity)?.let { act ->
                                    GuestAuthHelper.requireAuth(act, act.getString(R.string.guest_reason_live))
                                }
                            } else {
                                ctx.startActivity(Intent(ctx, LiveRoomActivity::class.java).putExtra("ROOM_ID", liveRoomId))
                            }
                        }
                    } else {
                        btn.visibility = View.GONE
                        btn.setOnClickListener(null)
                    }
                }

                // Reaction shown on the like button
                val activeEmoji = post.my_reaction?.takeIf { it.isNotBlank() }
                    ?: if (post.is_liked_by_me == true) "❤️" else "🤍"
                // This is the reaction the picker marks as current. It is null unless the post is
                // liked, and a liked post with no stored reaction counts as the heart.
                val curReaction = if (post.is_liked_by_me == true) {
                    post.my_reaction?.takeIf { it.isNotBlank() } ?: "❤️"
                } else null

                // Engagement strip
                holder.tvLikesCount.text = (post.likes_count ?: 0).toString()
                PostLikesHelper.styleCountPill(holder.tvLikesCount)
                holder.tvCommentsCount.text = (post.comments_count ?: 0).toString()
                holder.tvLikeIcon.text = activeEmoji
                // The row itself has no tap action. Taps are handled only by the child views set
                // below, and the reset clears any listener left from an earlier bind.
                holder.itemView.setOnClickListener(null)
                holder.btnComments.setOnClickListener { onCommentClick(post) }
                holder.btnLike.setOnClickListener { onLikeClick(post) }
                // Returning true consumes the long press, so the ordinary like click does not also
                // fire when the picker opens.
                holder.btnLike.setOnLongClickListener { v ->
                    PostLikesHelper.showReactionPicker(v.context, v, curReaction) { em -> onReactEmoji(post, em) }
                    true
                }
                // The optional picker button opens the same reaction picker on a single tap.
                holder.btnLikePick?.setOnClickListener { v ->
                    PostLikesHelper.showReactionPicker(v.context, v, curReaction) { em -> onReactEmoji(post, em) }
                }
                holder.tvLikesCount.setOnClickListener { onLikesCountClick(post) }
                holder.tvSharesCount.text = post.shares_count.toString()
                holder.tvViewsCount.text = post.views_count.toString()
                // The post id is put in the view's tag so the asynchronous view-tracking callback
                // can tell whether the holder has been rebound to another post before it writes
                // the count.
                holder.tvViewsCount.tag = post.id
                holder.btnShare.setOnClickListener { onShareClick(post) }
                // Views are tracked only on other users' posts. The callback overwrites the count
                // shown while the row still shows this post.
                if (post.user_id != currentUserId) {
                    PostShareAndViewHelper.trackView(currentUserId, post.id) {
                        if (holder.tvViewsCount.tag == post.id) holder.tvViewsCount.text = it.toString()
                    }
                }

                val sp = post.shared_post
                // A share shows the original post inside a card. Every branch below sets
                // visibility explicitly, so state from an earlier bind cannot leak through.
                if (sp != null) {
                    holder.cardSharedPost.visibility = View.VISIBLE
                    VerifiedBadgeHelper.setNameWithBadge(
                        holder.tvSharedUsername, sp.username, sp.is_verified
                    )
                    holder.tvSharedTime.text = TimeFormatter.formatRelativeTime(sp.created_at)
                    if (!sp.profile_image_url.isNullOrEmpty()) {
                        Glide.with(holder.itemView.context)
                            .load(OfflineStore.resolveUrl(sp.profile_image_url))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(android.R.drawable.ic_menu_myplaces)
                            .into(holder.imgSharedAvatar)
                    } else {
                        holder.imgSharedAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)
                    }
                    if (sp.content.isNotBlank()) {
                        holder.tvSharedContent.visibility = View.VISIBLE
                        LinkSafetyHelper.applySafeLinks(holder.tvSharedContent, sp.content)
                    } else {
                        holder.tvSharedContent.visibility = View.GONE
                    }
                    // The last argument is true when the shared post has an image or a video.
                    LinkPreviewBinder.bind(holder.sharedLinkPreviewContainer, sp.link_preview, !sp.image_url.isNullOrEmpty() || !sp.video_url.isNullOrEmpty())
                    if (!sp.image_url.isNullOrEmpty()) {
                        holder.imgSharedImage.visibility = View.VISIBLE
                        Glide.with(holder.itemView.context)
                            .load(OfflineStore.resolveUrl(sp.image_url))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(android.R.drawable.ic_menu_gallery)
                            .into(holder.imgSharedImage)
                    } else holder.imgSharedImage.visibility = View.GONE

                    // A video takes precedence over an image. When both are set, the image is
                    // hidden after being loaded.
                    if (!sp.video_url.isNullOrEmpty()) {
                        holder.sharedVideoContainer.visibility = View.VISIBLE
                        holder.imgSharedImage.visibility = View.GONE
                        // Opens the shared post's own video and id, not the resharing post's. The
                        // same listener serves the player setup, the container and the touch
                        // overlay.
                        val openOrigVid = View.OnClickListener {
                            val i = Intent(holder.itemView.context, FullScreenVideoActivity::class.java)
                            i.putExtra("VIDEO_URL", sp.video_url)
                            i.putExtra("POST_ID", sp.id)
                            holder.itemView.context.startActivity(i)
                        }
                        OfflineStore.bindLazyFeedVideo(holder.sharedVideoContainer, holder.sharedVideoPost, holder.btnSharedMuteToggle, sp.video_url, openOrigVid)
                        holder.sharedVideoContainer.setOnClickListener(openOrigVid)
                        holder.sharedVideoTouchOverlay.setOnClickListener(openOrigVid)
                    } else {
                        holder.sharedVideoPost.release()
                        holder.sharedVideoContainer.visibility = View.GONE
                    }
                    // A tap on the card opens the shared post's detail screen, with the original
                    // owner's id.
                    holder.cardSharedPost.setOnClickListener {
                        val intent = Intent(holder.itemView.context, PostDetailsActivity::class.java)
                        intent.putExtra("POST_ID", sp.id)
                        intent.putExtra("POST_OWNER_ID", sp.user_id)
                        holder.itemView.context.startActivity(intent)
                    }
                } else {
                    // For a post with no share, the player is released and the shared card is
                    // hidden, and its click is removed.
                    holder.sharedVideoPost.release()
                    holder.sharedVideoContainer.visibility = View.GONE
                    LinkPreviewBinder.bind(holder.sharedLinkPreviewContainer, null, true)
                    holder.cardSharedPost.visibility = View.GONE
                    holder.cardSharedPost.setOnClickListener(null)
                }

                // Long press for Options
                val longClickListener = View.OnLongClickListener { v ->
                    val popup = PopupMenu(v.context, v)
                    // Ids are handed out in order, starting at 1, only to the items that will
                    // appear, and absent items get -1. For another user's text-only post that the
                    // viewer follows, that gives copy 1, mute 2, unfollow 3, report 4 and block 5.
                    var menuId = 1
                    val copyId = if (post.content.isNotBlank()) menuId++ else -1
                    val saveImgId = if (!post.image_url.isNullOrEmpty()) menuId++ else -1
                    val saveVidId = if (!post.video_url.isNullOrEmpty()) menuId++ else -1
                    val muteId = menuId++
                    val editId = if (post.user_id == currentUserId) menuId++ else -1
                    val deleteId = if (post.user_id == currentUserId) menuId++ else -1
                    // Unfollow and not-interested exclude each other: the first is offered only
                    // when the viewer follows the author, the second only when they do not.
                    val unfollowMenuId = if (post.user_id != currentUserId && post.is_following == true) menuId++ else -1
                    val notInterestedId = if (post.user_id != currentUserId && post.is_following != true) menuId++ else -1
                    val reportId = if (post.user_id != currentUserId) menuId++ else -1
                    val blockId = if (post.user_id != currentUserId) menuId++ else -1

                    if (copyId != -1) popup.menu.add(0, copyId, 0, holder.itemView.context.getString(R.string.post_menu_copy))
                    if (saveImgId != -1) popup.menu.add(0, saveImgId, 0, holder.itemView.context.getString(R.string.post_menu_save_img))
                    if (saveVidId != -1) popup.menu.add(0, saveVidId, 0, holder.itemView.context.getString(R.string.post_menu_save_vid))
                    popup.menu.add(0, muteId, 0, holder.itemView.context.getString(R.string.post_menu_mute))
                    if (editId != -1) popup.menu.add(0, editId, 0, holder.itemView.context.getString(R.string.post_menu_edit))
                    // For a reshare, the owner's delete item is labelled as unshare, but it still
                    // goes to onDeletePost.
                    if (deleteId != -1) popup.menu.add(
                        0, deleteId, 0,
                        holder.itemView.context.getString(
                            if (post.shared_post_id != null) R.string.post_menu_unshare else R.string.post_menu_delete
                        )
                    )
                    if (unfollowMenuId != -1) popup.menu.add(0, unfollowMenuId, 0, holder.itemView.context.getString(R.string.post_menu_unfollow))
                    if (notInterestedId != -1) popup.menu.add(0, notInterestedId, 0, holder.itemView.context.getString(R.string.post_menu_not_interested))
                    if (reportId != -1) popup.menu.add(0, reportId, 0, holder.itemView.context.getString(R.string.post_menu_report))
                    if (blockId != -1) popup.menu.add(0, blockId, 0, holder.itemView.context.getString(R.string.post_menu_block))

                    // No menu item carries -1, so the repeated -1 branches never match. The
                    // unfollow item reuses onFollowClick, and every tap is reported as handled.
                    popup.setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            copyId -> MediaDownloadHelper.copyText(v.context, post.content)
                            saveImgId -> post.image_url?.let { MediaDownloadHelper.saveImage(v.context, it) }
                            saveVidId -> post.video_url?.let { MediaDownloadHelper.downloadVideo(v.context, it) }
                            muteId -> onMutePost(post)
                            editId -> onEditPost(post)
                            deleteId -> onDeletePost(post)
                            unfollowMenuId -> onFollowClick(post)
                            notInterestedId -> onNotInterestedClick(post)
                            reportId -> onReportClick(post)
                            blockId -> onBlockClick(post)
                        }
                        true
                    }
                    popup.show()
                    true 
                }

                // 🌟 Link preview (top-level post) 🌟
                LinkPreviewBinder.bind(holder.linkPreviewContainer, post.link_preview, !post.image_url.isNullOrEmpty() || !post.video_url.isNullOrEmpty(), longClickListener)
                // The optional more button opens the same menu with a normal tap.
                holder.btnPostMore?.setOnClickListener { v -> longClickListener.onLongClick(v) }
                // The menu listener is set on the row and on each child that has its own click
                // handling, so a long press almost anywhere in the post opens it.
                holder.itemView.setOnLongClickListener(longClickListener)
                holder.tvContent.setOnLongClickListener(longClickListener)
                holder.imgPostImage.setOnLongClickListener(longClickListener)
                holder.videoContainer.setOnLongClickListener(longClickListener)
                holder.videoTouchOverlay.setOnLongClickListener(longClickListener)
                holder.cardSharedPost.setOnLongClickListener(longClickListener)
                holder.tvSharedContent.setOnLongClickListener(longClickListener)
                holder.imgSharedImage.setOnLongClickListener(longClickListener)
                holder.sharedVideoContainer.setOnLongClickListener(longClickListener)
                holder.sharedVideoTouchOverlay.setOnLongClickListener(longClickListener)

                holder.imgAvatar.setOnClickListener { onAvatarClick(post) }
                holder.tvUsername.setOnClickListener { onAvatarClick(post) }
                // Taps are ignored when there is no image URL, since the hidden image view may
                // still get listeners on rebinds.
                holder.imgPostImage.setOnClickListener {
                    if (!post.image_url.isNullOrEmpty()) {
                        val intent = Intent(holder.itemView.context, FullScreenImageActivity::class.java)
                        intent.putExtra("IMAGE_URL", post.image_url)
                        intent.putExtra("POST_ID", post.id)
                        holder.itemView.context.startActivity(intent)
                    }
                }
                // One listener opens the full-screen player with this post's video and id. It is
                // shared by the container, the overlay and the inline player setup.
                val openFullVideo = View.OnClickListener {
                    if (!post.video_url.isNullOrEmpty()) {
                        val intent = Intent(holder.itemView.context, FullScreenVideoActivity::class.java)
                        intent.putExtra("VIDEO_URL", post.video_url)
                        intent.putExtra("POST_ID", post.id)
                        holder.itemView.context.startActivity(intent)
                    }
                }
                holder.videoContainer.setOnClickListener(openFullVideo)
                holder.videoTouchOverlay.setOnClickListener(openFullVideo)

                // Relative avatar paths get the fixed host prepended, and anything starting with
                // http is used as is, which covers https.
                if (!post.profile_image_url.isNullOrEmpty()) {
                    val fullUrl = if (post.profile_image_url.startsWith("http"))
                        post.profile_image_url else "https://feed.example${post.profile_image_url}"
                    Glide.with(holder.itemView.context)
                        .load(fullUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(android.R.drawable.ic_menu_myplaces)
                        .into(holder.imgAvatar)
                } else {
                    // Clearing Glide first cancels any load still pending from an earlier bind,
                    // which could otherwise replace the placeholder later.
                    Glide.with(holder.itemView.context).clear(holder.imgAvatar)
                    holder.imgAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)
                }

                if (!post.image_url.isNullOrEmpty()) {
                    holder.imgPostImage.visibility = View.VISIBLE
                    val fullUrl = if (post.image_url.startsWith("http"))
                        post.image_url else "https://feed.example${post.image_url}"
                    Glide.with(holder.itemView.context)
                        .load(fullUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(android.R.drawable.ic_menu_gallery)
                        .error(android.R.drawable.ic_menu_close_clear_cancel)
                        .timeout(30000)
                        .into(holder.imgPostImage)
                } else {
                    holder.imgPostImage.visibility = View.GONE
                }

                if (!post.video_url.isNullOrEmpty()) {
                    holder.videoContainer.visibility = View.VISIBLE
                    holder.imgPostImage.visibility = View.GONE
                    OfflineStore.bindLazyFeedVideo(holder.videoContainer, holder.videoPost, holder.btnMuteToggle, post.video_url, openFullVideo)
                } else {
                    // Release any player held by this view before it shows another item.
                    holder.videoPost.release()
                    holder.videoContainer.visibility = View.GONE
                }

                // The author sees no follow, message or support buttons on their own posts.
                if (post.user_id == currentUserId) {
                    holder.layoutPostUserActions.visibility = View.GONE
                } else {
                    holder.layoutPostUserActions.visibility = View.VISIBLE
                    holder.btnFollow.visibility = View.VISIBLE
                    holder.btnFollow.text = holder.itemView.context.getString(
                        if (post.is_following == true) R.string.post_following else R.string.post_follow
                    )
                    // A grey button means already following and a blue one means follow, with the
                    // colour set directly in ARGB.
                    holder.btnFollow.setBackgroundColor(if (post.is_following == true) 0xFF6b7280.toInt() else 0xFF2563eb.toInt())
                    holder.btnFollow.setOnClickListener { onFollowClick(post) }
                    holder.btnMessage.visibility = View.VISIBLE
                    holder.btnMessage.setOnClickListener { onMessageClick(post) }
                    holder.btnSupport.visibility = View.VISIBLE
                    holder.btnSupport.setOnClickListener { onSupportClick(post) }
                    // Block and report stay hidden in the row. They are offered through the
                    // long-press menu instead.
                    holder.btnBlock.visibility = View.GONE
                    holder.btnReport.visibility = View.GONE
                }            }
        }
    }

    /**
     * Called when a ViewHolder is about to be re-used for another item.
     * Releases the inline video players held by the row.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Both players are released whatever the row last showed. Binding also releases them for
        // posts without video, so release is expected to tolerate a player that is idle.
        if (holder is PostViewHolder) {
            holder.videoPost.release()
            holder.sharedVideoPost.release()
        }
        super.onViewRecycled(holder)
    }

    /** Compact spinner adapter — keeps text + optional prefix icon vertically centred. */
    private fun makeFilterSpinnerAdapter(ctx: Context, items: List<String>):
            ArrayAdapter<String> = object : ArrayAdapter<String>(
        ctx, android.R.layout.simple_spinner_item, items,
    ) {
        // The closed spinner view gets 2dp vertical and 4dp end padding, converted with the screen
        // density. At density 2.0, 4dp becomes 8px.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            (super.getView(position, convertView, parent) as TextView).apply {
                val density = parent.context.resources.displayMetrics.density
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, (2 * density).toInt(), (4 * density).toInt(), (2 * density).toInt())
            }
        // Drop-down rows get roomier padding, 14dp by 10dp, which is 28px by 20px at density 2.0.
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
            (super.getDropDownView(position, convertView, parent) as TextView).apply {
                val density = parent.context.resources.displayMetrics.density
                gravity = Gravity.CENTER_VERTICAL
                setPadding((14 * density).toInt(), (10 * density).toInt(),
                           (14 * density).toInt(), (10 * density).toInt())
            }
    }.apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

    /**
     * Bind the feed-filter Spinners on the composer card. Re-bind cheaply when
     * the category list changes, and keep selection in sync with the host's
     * state without triggering a circular callback.
     */
    private fun bindFeedFilters(holder: ComposerViewHolder) {
        // The filter bar is optional in the layout. Without it the function returns at once and
        // the spinners are never touched.
        val container = holder.layoutFeedFilters ?: return
        if (!showFeedFilters) {
            container.visibility = View.GONE
            return
        }
        container.visibility = View.VISIBLE
        val ctx = holder.itemView.context

        // ── Sort dropdown ─────────────────────────────────────────────────────
        val spSort = holder.spFeedSort
        // Each option pairs a display label with the sort key sent to the host, so the list order
        // is also the spinner's position order.
        val sortOptions = listOf(
            ctx.getString(R.string.feed_sort_newest) to "newest",
            ctx.getString(R.string.feed_sort_popular) to "popular",
            ctx.getString(R.string.feed_sort_oldest) to "oldest",
        )
        if (spSort != null) {
            // The adapter and listener are attached only once per holder. Later binds only move
            // the selection.
            if (!holder.sortBound) {
                holder.sortBound = true
                // suppressSelection is raised before setSelection and cleared in a posted
                // runnable, not right away, so it is still set when the spinner reports the
                // programmatic change. The sort and category spinners share this one flag.
                holder.suppressSelection = true
                val labels = sortOptions.map { it.first }
                spSort.adapter = makeFilterSpinnerAdapter(ctx, labels)
                // An unknown sort key falls back to the first option for display, but
                // selectedFeedSort keeps the unknown value.
                val idx = sortOptions.indexOfFirst { it.second == selectedFeedSort }.let {
                    if (it >= 0) it else 0
                }
                spSort.setSelection(idx, false)
                spSort.post { holder.suppressSelection = false }
                spSort.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        if (holder.suppressSelection) return
                        val sort = sortOptions.getOrNull(position)?.second ?: return
                        // The host is called only when the choice differs from the stored sort,
                        // and the current category is passed along unchanged.
                        if (sort != selectedFeedSort) {
                            selectedFeedSort = sort
                            onFeedFilterChanged?.invoke(sort, selectedFeedCategoryId)
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            } else {
                val idx = sortOptions.indexOfFirst { it.second == selectedFeedSort }.let {
                    if (it >= 0) it else 0
                }
                // The selection is moved only when it differs, so an ordinary rebind causes no
                // selection event at all.
                if (spSort.selectedItemPosition != idx) {
                    holder.suppressSelection = true
                    spSort.setSelection(idx, false)
                    spSort.post { holder.suppressSelection = false }
                }
            }
        }

        // ── Category dropdown ────────────────────────────────────────────────
        val spCat = holder.spFeedCategory
        if (spCat != null) {
            // "All categories" followed by the top-level categories only.
            val catOptions = mutableListOf<Pair<String, Int?>>()
            catOptions += ctx.getString(R.string.feed_all_categories) to null
            feedCategories
                .filter { it.parent_id == null }
                .forEach { c ->
                    val ico = c.icon?.trim().orEmpty()
                    val label = if (ico.isNotEmpty()) "$ico ${c.name}" else c.name
                    catOptions += label to c.id
                }
            // The signature joins each option's id and label, for example "null:<all
            // label>|3:<icon> <name>". It always starts with the null entry, so it can never equal
            // the holder's initial value, and the first bind always builds the adapter.
            val sig = catOptions.joinToString("|") { "${it.second}:${it.first}" }
            // When the signature is unchanged, only the selection is synced. The early return ends
            // the whole function, so this section must stay last.
            if (holder.lastCatSignature == sig) {
                val idx = catOptions.indexOfFirst { it.second == selectedFeedCategoryId }
                    .let { if (it >= 0) it else 0 }
                if (spCat.selectedItemPosition != idx) {
                    holder.suppressSelection = true
                    spCat.setSelection(idx, false)
                    spCat.post { holder.suppressSelection = false }
                }
                return
            }
            holder.lastCatSignature = sig
            holder.suppressSelection = true
            val labels = catOptions.map { it.first }
            // A changed list gets a new adapter and a new listener. The listener captures this
            // catOptions list, so positions always index the options that are shown.
            spCat.adapter = makeFilterSpinnerAdapter(ctx, labels)
            val idx = catOptions.indexOfFirst { it.second == selectedFeedCategoryId }
                .let { if (it >= 0) it else 0 }
            spCat.setSelection(idx, false)
            spCat.post { holder.suppressSelection = false }
            spCat.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (holder.suppressSelection) return
                    // Positions outside the current options are ignored, and the host is called
                    // only for a real change of category.
                    if (position !in catOptions.indices) return
                    val categoryId = catOptions[position].second
                    if (categoryId != selectedFeedCategoryId) {
                        selectedFeedCategoryId = categoryId
                        onFeedFilterChanged?.invoke(selectedFeedSort, categoryId)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
    }

    // Adding or removing the banner moves every later row by one position, so a full refresh is
    // used. Passing the same message again does nothing.
    fun setOfflineBanner(message: String?) {
        if (offlineBannerMessage != message) {
            offlineBannerMessage = message
            notifyDataSetChanged()
        }
    }

    // Replaces the list reference and refreshes everything, because the promo count and every row
    // position depend on the post count.
    fun updatePosts(newPosts: List<Post>) {
        posts = newPosts
        notifyDataSetChanged()
    }

    // Stores the balance and rebinds the composer row at its current position.
    fun updateWallet(newBalance: String) {
        walletBalance = newBalance
        if (showComposer) notifyItemChanged(if (hasBanner()) 1 else 0)
    }

    fun updateCurrentUsername(newUsername: String) {
        currentUsername = newUsername
        if (showComposer) notifyItemChanged(if (hasBanner()) 1 else 0)
    }

    fun updateCurrentUserProfileImage(imageUrl: String?) {
        currentUserProfileImage = imageUrl
        if (showComposer) notifyItemChanged(if (hasBanner()) 1 else 0)
    }

    fun updateFeedCategories(categories: List<CategoryItem>) {
        feedCategories = categories
        if (showComposer) notifyItemChanged(if (hasBanner()) 1 else 0)
    }

    // Host-driven filter changes go through the composer rebind. bindFeedFilters then moves the
    // spinners under suppressSelection, so onFeedFilterChanged is not called back.
    fun updateFeedFilters(sort: String, categoryId: Int?) {
        selectedFeedSort = sort
        selectedFeedCategoryId = categoryId
        if (showComposer) notifyItemChanged(if (hasBanner()) 1 else 0)
    }

    // Declared here but read by getItemViewType and footerCount. The full refresh is needed
    // because the footer adds or removes the last row.
    private var isLoadingMorePosts = false
    fun setLoadingMore(loading: Boolean) {
        if (isLoadingMorePosts != loading) {
            isLoadingMorePosts = loading
            notifyDataSetChanged()
        }
    }

    // Players are paused when their row scrolls out of view, with any exception swallowed. Each
    // play label, found by its view tag, is reset to the play symbol so it matches the paused
    // state.
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is PostViewHolder) {
            try { holder.videoPost.pause() } catch (_: Exception) {}
            try { holder.sharedVideoPost.pause() } catch (_: Exception) {}
            holder.videoContainer.findViewWithTag<android.widget.TextView>("sela_vbar_play")?.text = "▶"
            holder.sharedVideoContainer.findViewWithTag<android.widget.TextView>("sela_vbar_play")?.text = "▶"
        }
    }

    // All lookups are nullable, so binding skips any view the composer layout does not contain.
    // The three mutable fields hold the per-holder spinner sync state used by bindFeedFilters.
    inner class ComposerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cardStoriesBar: View? = view.findViewById(R.id.cardStoriesBar)
        val recyclerStories: RecyclerView? = view.findViewById(R.id.recyclerStories)
        val cardComposer: View? = view.findViewById(R.id.cardComposer)
        val cardGuestBanner: View? = view.findViewById(R.id.cardGuestBanner)
        val tvGuestBannerBadge: TextView? = view.findViewById(R.id.tvGuestBannerBadge)
        val tvGuestBannerDesc: TextView? = view.findViewById(R.id.tvGuestBannerDesc)
        val btnGuestBannerLogin: MaterialButton? = view.findViewById(R.id.btnGuestBannerLogin)
        val btnGuestBannerRegister: MaterialButton? = view.findViewById(R.id.btnGuestBannerRegister)
        val btnGuestBannerLang: MaterialButton? = view.findViewById(R.id.btnGuestBannerLang)

        // ── Feed filter bar (sort + category) ─────────────────────────────────
        val layoutFeedFilters: View? = view.findViewById(R.id.layoutFeedFilters)
        val spFeedSort: Spinner? = view.findViewById(R.id.spFeedSort)
        val spFeedCategory: Spinner? = view.findViewById(R.id.spFeedCategory)

        /** Set to true the first time we attach listeners so we don't re-bind. */
        var sortBound: Boolean = false
        /**
         * Set to true while we are *programmatically* changing the spinner's
         * selection so that `onItemSelected` doesn't call back into the host
         * and create a refresh-loop.
         */
        var suppressSelection: Boolean = false
        /** Last seen category list signature; used to force a re-bind only
         * when the underlying data changes. */
        var lastCatSignature: String = "__init__"

        val btnComposer: LinearLayout = view.findViewById(R.id.btnComposer)
        val tvComposerHint: TextView = view.findViewById(R.id.tvComposerHint)
        val imgComposerAvatar: CircleImageView = view.findViewById(R.id.imgComposerAvatar)
        val btnComposerLive: com.google.android.material.button.MaterialButton? = view.findViewById(R.id.btnComposerLive)
    }

    // The banner and promo holders take their children as constructor arguments, since those views
    // are built in code rather than inflated.
    class OfflineBannerViewHolder(view: View, val tvMessage: TextView) : RecyclerView.ViewHolder(view)
    class LoadingFooterViewHolder(view: View) : RecyclerView.ViewHolder(view)
    class GuestPromoViewHolder(
        view: View,
        val tvTitle: TextView,
        val tvDesc: TextView,
        val btnRegister: MaterialButton,
        val btnLogin: MaterialButton
    ) : RecyclerView.ViewHolder(view)

    // Views declared non-null are required: if the post layout lacks one of those ids, creating
    // the holder fails. Nullable ones are optional and are bound with safe calls.
    class PostViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvUsername: TextView = view.findViewById(R.id.tvPostUsername)
        val tvTime: TextView = view.findViewById(R.id.tvPostTime)
        val btnPostMore: TextView? = view.findViewById(R.id.btnPostMore)
        val tvMetaTags: TextView? = view.findViewById(R.id.tvPostMetaTags)
        val tvContent: TextView = view.findViewById(R.id.tvPostContent)
        val btnLiveInvite: MaterialButton? = view.findViewById(R.id.btnPostLiveInvite)
        val tvLikesCount: TextView = view.findViewById(R.id.tvLikesCount)
        val tvCommentsCount: TextView = view.findViewById(R.id.tvCommentsCount)
        val tvLikeIcon: TextView = view.findViewById(R.id.tvLikeIcon)
        val btnLike: LinearLayout = view.findViewById(R.id.btnLike)
        val btnLikePick: TextView? = view.findViewById(R.id.btnLikePick)
        val btnComments: LinearLayout = view.findViewById(R.id.btnComments)
        val btnFollow: MaterialButton = view.findViewById(R.id.btnFollow)
        val btnMessage: MaterialButton = view.findViewById(R.id.btnMessage)
        val imgAvatar: CircleImageView = view.findViewById(R.id.imgPostAvatar)
        val layoutPostUserActions: LinearLayout = view.findViewById(R.id.layoutPostUserActions)
        val btnBlock: MaterialButton = view.findViewById(R.id.btnBlock)
        val btnReport: MaterialButton = view.findViewById(R.id.btnReport)
        val btnSupport: MaterialButton = view.findViewById(R.id.btnSupport)
        val imgPostImage: ImageView = view.findViewById(R.id.imgPostImage)
        val videoContainer: RelativeLayout = view.findViewById(R.id.videoContainer)
        /**
         * The main and the shared inline players belong to this holder for its whole life. The
         * adapter pauses them on detach and releases them on recycle.
         */
        val videoPost: InlineVideoView = view.findViewById(R.id.videoPost)
        val videoTouchOverlay: View = view.findViewById(R.id.videoTouchOverlay)
        val btnMuteToggle: com.google.android.material.button.MaterialButton = view.findViewById(R.id.btnMuteToggle)
        val btnShare: LinearLayout = view.findViewById(R.id.btnShare)
        val tvSharesCount: TextView = view.findViewById(R.id.tvSharesCount)
        val tvViewsCount: TextView = view.findViewById(R.id.tvViewsCount)
        val linkPreviewContainer: FrameLayout? = view.findViewById(R.id.linkPreviewContainer)
        val sharedLinkPreviewContainer: FrameLayout? = view.findViewById(R.id.sharedLinkPreviewContainer)
        val cardSharedPost: View = view.findViewById(R.id.cardSharedPost)
        val imgSharedAvatar: CircleImageView = view.findViewById(R.id.imgSharedAvatar)
        val tvSharedUsername: TextView = view.findViewById(R.id.tvSharedUsername)
        val tvSharedTime: TextView = view.findViewById(R.id.tvSharedTime)
        val tvSharedContent: TextView = view.findViewById(R.id.tvSharedContent)
        val imgSharedImage: ImageView = view.findViewById(R.id.imgSharedImage)
        val sharedVideoContainer: RelativeLayout = view.findViewById(R.id.sharedVideoContainer)
        val sharedVideoPost: InlineVideoView = view.findViewById(R.id.sharedVideoPost)
        val sharedVideoTouchOverlay: View = view.findViewById(R.id.sharedVideoTouchOverlay)
        val btnSharedMuteToggle: com.google.android.material.button.MaterialButton = view.findViewById(R.id.btnSharedMuteToggle)
    }
}
