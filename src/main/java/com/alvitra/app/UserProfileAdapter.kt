/*
 * Binds a user's profile screen as one RecyclerView list: a header row with the profile details,
 * one row per post, and a load-more row, each chosen by the ProfileItem subtype at that position.
 * Most taps inside a row go to one of the constructor callbacks, while dialing, opening links, the
 * follower lists, post details and full-screen media start activities directly. Rows are recycled,
 * so every bind sets visibility and listeners in both branches of each check to clear what an
 * earlier item left behind. Post rows hand inline video to OfflineStore and stop it again in
 * onViewDetachedFromWindow and onViewRecycled. The long-press menu is built fresh on each press,
 * with ids only for the entries that post shows.
 */
package com.alvitra.app

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale

/**
 * currentUserId decides which posts count as the viewer's own, which changes the menu entries and
 * skips view tracking, while targetUserId is only passed to the followers and following screens.
 * userProfileImageUrl is drawn as the avatar of every post row, whoever wrote the post. Callbacks
 * that have defaults are optional; leaving one out makes its control do nothing when tapped.
 */
class UserProfileAdapter(
    private val currentUserId: Int,
    private val userProfileImageUrl: String?,
    private val onLikeClick: (Post) -> Unit,
    private val onCommentClick: (Post) -> Unit,
    private val onFollowClick: () -> Unit,
    private val onMessageClick: () -> Unit,
    private val onSupportClick: () -> Unit,
    private val onLoadMore: () -> Unit,
    private val targetUserId: Int,
    private val onEditPost: (Post) -> Unit = {},
    private val onDeletePost: (Post) -> Unit = {},
    private val onBlockUserClick: () -> Unit = {},
    private val onReportUserClick: () -> Unit = {},
    private val onReportPostClick: (Post) -> Unit = {},
    private val onAvatarClick: (String) -> Unit = {},
    private val onMutePost: (Post) -> Unit = {},
    private val onShareClick: (Post) -> Unit = {},
    private val onReactEmoji: (Post, String) -> Unit = { _, _ -> },
    private val onLikesCountClick: (Post) -> Unit = {},
    private val onUploadMyAvatarClick: () -> Unit = {},
    private val onDeleteMyAvatarClick: () -> Unit = {},
    private val onCoverClick: (String) -> Unit = {},
    private val onUploadMyCoverClick: () -> Unit = {},
    private val onDeleteMyCoverClick: () -> Unit = {},
    private val onEditDisplayNameClick: () -> Unit = {},
    private val onComposerClick: () -> Unit = {},
    private val onMoreMenuClick: (View) -> Unit = {},
    private val onPinPost: (Post) -> Unit = {}
) : ListAdapter<ProfileItem, RecyclerView.ViewHolder>(DiffCallback()) {

    // View-type codes returned by getItemViewType and switched on in onCreateViewHolder; they must
    // stay distinct from each other.
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_POST = 1
        private const val TYPE_LOAD_MORE = 2

        /**
         * Runs the post menu entry that was picked. The ids are those the menu was built with;
         * an absent entry's id is -1, which no menu item has.
         */
        fun handleMenuItemClick(
            copyId: Int, anchor: View, post: Post, saveImgId: Int, saveVidId: Int, muteId: Int,
            adapter: UserProfileAdapter, pinId: Int, editId: Int, deleteId: Int, reportId: Int,
            blockId: Int, menuItem: MenuItem
        ): Boolean {
            // Branches are tried in order and the first equal id wins. Built ids start at 1, so
            // the -1 shared by every absent entry never matches a real item. For example, an own
            // post with text only gets copy 1, mute 2, pin 3, edit 4 and delete 5, with the save,
            // report and block ids at -1.
            when (menuItem.itemId) {
                copyId -> MediaDownloadHelper.copyText(anchor.context, post.content)
                // The let skips saving when the post has no image URL, and the same applies to the
                // video branch below.
                saveImgId -> post.image_url?.let { MediaDownloadHelper.saveImage(anchor.context, it) }
                saveVidId -> post.video_url?.let { MediaDownloadHelper.downloadVideo(anchor.context, it) }
                muteId -> adapter.onMutePost(post)
                pinId -> adapter.onPinPost(post)
                editId -> adapter.onEditPost(post)
                deleteId -> adapter.onDeletePost(post)
                reportId -> adapter.onReportPostClick(post)
                blockId -> adapter.onBlockUserClick()
            }
            // Returns true for every item, including an id that no branch matched, so the click is
            // always reported as handled.
            return true
        }
    }

    // The when has no else branch, so it compiles only while Header, PostItem and LoadMore cover
    // every ProfileItem subtype; a new subtype must be added here and in onBindViewHolder.
    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)) {
            is ProfileItem.Header -> TYPE_HEADER
            is ProfileItem.PostItem -> TYPE_POST
            is ProfileItem.LoadMore -> TYPE_LOAD_MORE
        }
    }

    // Each view type gets its own layout and holder class; the casts in onBindViewHolder depend on
    // this mapping matching getItemViewType.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            // attachToRoot is false because RecyclerView adds the view itself; the parent is
            // passed only so the layout params are resolved.
            TYPE_HEADER -> HeaderViewHolder(inflater.inflate(R.layout.item_profile_header, parent, false))
            // The post layout is shared with the holder fields below, so every non-null field id
            // must exist in item_post or construction fails.
            TYPE_POST -> PostViewHolder(inflater.inflate(R.layout.item_post, parent, false))
            else -> LoadMoreViewHolder(inflater.inflate(R.layout.item_load_more, parent, false))
        }
    }

    // Dispatches on the item subtype and casts the holder to the matching class. The header and
    // load-more branches are short, while the post branch does most of the work. Every visibility
    // and listener is set on each bind because the holder may still carry a previous item's state.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        if (item is ProfileItem.Header) {
            val h = holder as HeaderViewHolder
            VerifiedBadgeHelper.setNameWithBadge(h.tvName, item.name, item.isVerified)
            // The username is always shown with a leading @, even when it is empty.
            h.tvUsername.text = "@${item.username}"
            // tvJobTitle is nullable, so a layout without that view skips the job title silently
            // through the safe calls.
            if (!item.jobTitle.isNullOrBlank()) {
                h.tvJobTitle?.visibility = View.VISIBLE
                h.tvJobTitle?.text = "💼 ${item.jobTitle}"
            } else {
                h.tvJobTitle?.visibility = View.GONE
            }
            h.tvPosts.text = item.postsCount.toString()
            h.tvFollowers.text = item.followersCount.toString()
            h.tvFollowing.text = item.followingCount.toString()
            // The tapped view is passed on so the caller can anchor its own menu to it.
            h.btnMore.setOnClickListener { t -> onMoreMenuClick(t) }
            val pub = item.publicId
            // Three cases: a non-blank id shown publicly uses the plain format; on one's own
            // profile a hidden id still shows, in the hidden format, so the owner can see it; any
            // other case, or a blank id, hides the view.
            if (!pub.isNullOrBlank() && (item.showPublicId || item.isMyProfile)) {
                h.tvPublicId.visibility = View.VISIBLE
                h.tvPublicId.text = if (item.isMyProfile && !item.showPublicId) {
                    h.itemView.context.getString(R.string.profile_id_hidden_fmt, item.publicId)
                } else {
                    h.itemView.context.getString(R.string.profile_id_fmt, item.publicId)
                }
            } else {
                h.tvPublicId.visibility = View.GONE
            }
            if (!item.bio.isNullOrBlank()) {
                h.tvBio.visibility = View.VISIBLE
                h.tvBio.text = item.bio
            } else {
                h.tvBio.visibility = View.GONE
            }
            // The location and phone share one container, which is hidden only when both are
            // blank.
            val hasLoc = !item.location.isNullOrBlank()
            val hasPhone = !item.publicPhone.isNullOrBlank()
            // For example, a location with no phone shows the container and the location line,
            // hides the phone line and clears its tap listener.
            if (!hasLoc && !hasPhone) {
                h.layoutMeta.visibility = View.GONE
            } else {
                h.layoutMeta.visibility = View.VISIBLE
                if (hasLoc) {
                    h.tvLocation.visibility = View.VISIBLE
                    h.tvLocation.text = "📍 ${item.location}"
                } else {
                    h.tvLocation.visibility = View.GONE
                }
                if (hasPhone) {
                    h.tvPhone.visibility = View.VISIBLE
                    h.tvPhone.text = "📞 ${item.publicPhone}"
                    // ACTION_DIAL opens the dialer with the number filled in rather than placing a
                    // call; the trimmed number is put after the tel: scheme.
                    h.tvPhone.setOnClickListener {
                        try {
                            val dial = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${item.publicPhone?.trim()}"))
                            // An exception, such as no app able to handle the dial intent, is
                            // swallowed, so the tap then does nothing.
                            h.itemView.context.startActivity(dial)
                        } catch (_: Exception) { }
                    }
                } else {
                    h.tvPhone.visibility = View.GONE
                    // Clearing the listener keeps a recycled row from dialing the number of the
                    // profile it showed before.
                    h.tvPhone.setOnClickListener(null)
                }
            }
            // The website and birth date share a second container, hidden only when both are
            // blank; every view in it is nullable and handled through safe calls.
            val hasWeb = !item.website.isNullOrBlank()
            val hasBday = !item.birthDateDisplay.isNullOrBlank()
            if (!hasWeb && !hasBday) {
                h.layoutMetaExtra?.visibility = View.GONE
            } else {
                h.layoutMetaExtra?.visibility = View.VISIBLE
                if (hasWeb) {
                    // The value is trimmed once and reused both for display and for the tap
                    // target.
                    val raw = item.website!!.trim()
                    val disp = raw.removePrefix("https://").removePrefix("http://").trimEnd('/')
                    h.tvWebsite?.visibility = View.VISIBLE
                    h.tvWebsite?.text = "🌐 $disp"
                    h.tvWebsite?.setOnClickListener {
                        // The scheme check lowercases first, so it accepts any case; a website
                        // without an http or https scheme is still shown but tapping it does
                        // nothing.
                        val low = raw.lowercase(Locale.ROOT)
                        if (low.startsWith("https://") || low.startsWith("http://")) {
                            try {
                                h.itemView.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(raw)))
                            } catch (_: Exception) { }
                        }
                    }
                } else {
                    h.tvWebsite?.visibility = View.GONE
                    // The listener is cleared so a recycled row cannot open the previous profile's
                    // website.
                    h.tvWebsite?.setOnClickListener(null)
                }
                if (hasBday) {
                    h.tvBirthDate?.visibility = View.VISIBLE
                    h.tvBirthDate?.text = "🎂 ${item.birthDateDisplay}"
                } else {
                    h.tvBirthDate?.visibility = View.GONE
                }
            }
            // A null social map is treated as empty, which hides the chip strip.
            val socMap: Map<String, String> = item.socialLinks ?: emptyMap()
            // The keys fix both which networks are read and the order of the chips; keys in the
            // map that are not listed here are ignored, and the X label is a literal rather than a
            // string resource.
            val socLabels = listOf(
                "instagram" to h.itemView.context.getString(R.string.social_instagram),
                "x" to "X",
                "facebook" to h.itemView.context.getString(R.string.social_facebook),
                "youtube" to h.itemView.context.getString(R.string.social_youtube),
                "telegram" to h.itemView.context.getString(R.string.social_telegram),
                "tiktok" to h.itemView.context.getString(R.string.social_tiktok),
                "linkedin" to h.itemView.context.getString(R.string.social_linkedin)
            )
            val activeLinks = socLabels.mapNotNull { (k, lbl) ->
                val u = socMap[k]?.trim()
                if (!u.isNullOrEmpty() &&
                    (u.lowercase(Locale.ROOT).startsWith("https://") || u.lowercase(Locale.ROOT).startsWith("http://"))
                ) {
                    Triple(k, lbl, u)
                } else null
            }
            // The old chips are removed before adding new ones, so rebinding the header never
            // stacks duplicates.
            h.layoutSocialLinks?.removeAllViews()
            // If the layout lacks the chip container, the strip is hidden even when links exist.
            if (activeLinks.isNotEmpty() && h.layoutSocialLinks != null) {
                h.scrollSocialLinks?.visibility = View.VISIBLE
                val ctx = h.itemView.context
                // Sizes are given in dp and multiplied by the screen density. At a density of 2.0
                // the padding is 24 by 10 pixels, the margin 12 pixels and the corner radius 36
                // pixels.
                val d = ctx.resources.displayMetrics.density
                for ((_, lbl, url) in activeLinks) {
                    val chip = TextView(ctx).apply {
                        text = "🔗 $lbl"
                        textSize = 12f
                        setTextColor(0xFF1D4ED8.toInt())
                        setTypeface(null, android.graphics.Typeface.BOLD)
                        setPadding((12 * d).toInt(), (5 * d).toInt(), (12 * d).toInt(), (5 * d).toInt())
                        background = GradientDrawable().apply {
                            setColor(0xFFEFF6FF.toInt())
                            // coerceAtLeast keeps the border visible on low-density screens: at a
                            // density of 0.75 the stroke would round down to 0 pixels and becomes
                            // 1.
                            setStroke((1 * d).toInt().coerceAtLeast(1), 0xFFBFDBFE.toInt())
                            cornerRadius = 18f * d
                        }
                        val lp = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        lp.marginEnd = (6 * d).toInt()
                        layoutParams = lp
                        // A failure to open the link, such as no browser being available, shows a
                        // short toast instead of crashing.
                        setOnClickListener {
                            try {
                                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            } catch (_: Exception) {
                                Toast.makeText(ctx, ctx.getString(R.string.profile_open_link_err), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    h.layoutSocialLinks?.addView(chip)
                }
            } else {
                h.scrollSocialLinks?.visibility = View.GONE
            }
            // The cover is loaded through OfflineStore.resolveUrl, unlike the avatar below, which
            // builds its own full URL.
            if (!item.coverImageUrl.isNullOrEmpty()) {
                h.imgCover.visibility = View.VISIBLE
                Glide.with(h.itemView.context).load(OfflineStore.resolveUrl(item.coverImageUrl)).into(h.imgCover)
            } else {
                // Clearing through Glide cancels any pending load, so an earlier request cannot
                // land in the recycled view after it has been hidden.
                Glide.with(h.itemView.context).clear(h.imgCover)
                h.imgCover.setImageDrawable(null)
                h.imgCover.visibility = View.GONE
            }
            // Tapping the cover views an existing image; on one's own profile with no cover it
            // starts an upload instead, and otherwise it does nothing.
            h.layoutCover.setOnClickListener {
                if (!item.coverImageUrl.isNullOrEmpty()) onCoverClick(item.coverImageUrl)
                else if (item.isMyProfile) onUploadMyCoverClick()
            }
            
            if (!item.profileImageUrl.isNullOrEmpty()) {
                // Any value starting with http, which includes https, is used as is; any other
                // value is treated as a path and prefixed with the fixed host.
                val fullUrl = if (item.profileImageUrl.startsWith("http")) item.profileImageUrl else "https://app.example${item.profileImageUrl}"
                Glide.with(h.itemView.context).load(fullUrl).placeholder(android.R.drawable.ic_menu_myplaces).into(h.imgAvatar)
            } else {
                h.imgAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)
            }
            
            // The avatar tap follows the same rule as the cover: view if present, upload if it is
            // one's own profile without an avatar, otherwise nothing.
            h.imgAvatar.setOnClickListener {
                if (!item.profileImageUrl.isNullOrEmpty()) {
                    onAvatarClick(item.profileImageUrl)
                } else if (item.isMyProfile) {
                    onUploadMyAvatarClick()
                }
            }
            // On your own profile, tapping the name edits it, and a long press deletes an existing
            // avatar or cover.
            h.tvName.setOnClickListener(if (item.isMyProfile) View.OnClickListener { onEditDisplayNameClick() } else null)
            // The && chain short-circuits, so the delete callback runs only on one's own profile
            // with an existing avatar. Only then does the long press return true and count as
            // consumed; otherwise it returns false.
            h.imgAvatar.setOnLongClickListener { item.isMyProfile && !item.profileImageUrl.isNullOrEmpty() && true.also { onDeleteMyAvatarClick() } }
            h.layoutCover.setOnLongClickListener { item.isMyProfile && !item.coverImageUrl.isNullOrEmpty() && true.also { onDeleteMyCoverClick() } }

            // The follower and following screens are opened for targetUserId from the constructor,
            // not for an id read from the header item.
            h.tvFollowers.setOnClickListener {
                val intent = Intent(h.itemView.context, FollowersActivity::class.java)
                intent.putExtra("USER_ID", targetUserId)
                h.itemView.context.startActivity(intent)
            }

            h.tvFollowing.setOnClickListener {
                val intent = Intent(h.itemView.context, FollowingActivity::class.java)
                intent.putExtra("USER_ID", targetUserId)
                h.itemView.context.startActivity(intent)
            }

            
            // One's own profile shows the post composer and hides the follow, message and support
            // buttons; any other profile shows those buttons and hides the composer.
            if (item.isMyProfile) {
                h.cardProfileComposer.visibility = View.VISIBLE
                // The composer hint includes the profile name through a formatted string resource.
                h.tvProfileComposerHint.text = h.itemView.context.getString(R.string.composer_whats_on_mind_user, item.name)
                if (!item.profileImageUrl.isNullOrEmpty()) {
                    // The composer avatar builds its URL with the same http check and host prefix
                    // as the header avatar.
                    val compAvUrl = if (item.profileImageUrl.startsWith("http")) item.profileImageUrl else "https://app.example${item.profileImageUrl}"
                    Glide.with(h.itemView.context).load(compAvUrl).placeholder(android.R.drawable.ic_menu_myplaces).into(h.imgProfileComposerAvatar)
                } else {
                    h.imgProfileComposerAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)
                }
                h.btnProfileComposer.setOnClickListener { onComposerClick() }

                h.layoutActions.visibility = View.GONE
            } else {
                h.cardProfileComposer.visibility = View.GONE
                h.layoutActions.visibility = View.VISIBLE
                // Both the label and the background color of the follow button switch on
                // isFollowing, so each bind restores the right state.
                h.btnFollow.text = h.itemView.context.getString(if (item.isFollowing) R.string.post_following else R.string.post_follow)
                h.btnFollow.setBackgroundColor(if (item.isFollowing) 0xFF6B7280.toInt() else 0xFF2563EB.toInt())
                h.btnFollow.setOnClickListener { onFollowClick() }
                h.btnMessage.setOnClickListener { onMessageClick() }
                h.btnSupport.setOnClickListener { onSupportClick() }
            }
        } else if (item is ProfileItem.PostItem) {
            // Post rows render the post itself, an optional shared original inside a card, counts
            // and media, and attach the long-press menu to most of the row's views.
            val h = holder as PostViewHolder
            val post = item.post
            // tvPinnedBadge is nullable, so a layout without the badge simply skips it.
            h.tvPinnedBadge?.visibility = if (post.is_pinned) View.VISIBLE else View.GONE

        // Set Data
            VerifiedBadgeHelper.setNameWithBadge(h.tvUsername, post.username, post.is_verified)
            h.tvTime.text = TimeFormatter.formatRelativeTime(post.created_at)
            LinkSafetyHelper.applySafeLinks(h.tvContent, post.content)
            // The icon shows the stored reaction when it is non-blank, otherwise a filled heart if
            // liked and an empty heart if not. For example, liked with a blank reaction shows the
            // filled heart.
            val activeEmoji = post.my_reaction?.takeIf { it.isNotBlank() }
                ?: if (post.is_liked_by_me == true) "❤️" else "🤍"
        
        // The reaction passed to the picker is non-null only when the post is liked, and then
        // falls back to the filled heart if no reaction is stored.
        val curReaction = if (post.is_liked_by_me == true) post.my_reaction?.takeIf { it.isNotBlank() } ?: "❤️" else null
        
        // Null like and comment counts are shown as 0.
        h.tvLikesCount.text = (post.likes_count ?: 0).toString()
        PostLikesHelper.styleCountPill(h.tvLikesCount)
        h.tvCommentsCount.text = (post.comments_count ?: 0).toString()
        h.tvLikeIcon.text = activeEmoji
        
        // The whole-row click is cleared, so tapping outside the specific controls does nothing.
        h.itemView.setOnClickListener(null)
        
        h.btnComments.setOnClickListener { onCommentClick(post) }
        h.btnLike.setOnClickListener { onLikeClick(post) }
        
        // Returning true consumes the long press, so the short-press like does not also fire.
        h.btnLike.setOnLongClickListener { t -> 
            PostLikesHelper.showReactionPicker(t.context, t, curReaction) { emoji -> onReactEmoji(post, emoji) }
            true
        }
        // This optional button opens the same reaction picker on a plain tap.
        h.btnLikePick?.setOnClickListener { t ->
            PostLikesHelper.showReactionPicker(t.context, t, curReaction) { emoji -> onReactEmoji(post, emoji) }
        }
        
        h.tvLikesCount.setOnClickListener { onLikesCountClick(post) }
        
        h.tvSharesCount.text = post.shares_count.toString()
        h.tvViewsCount.text = post.views_count.toString()
        
        h.btnShare.setOnClickListener { onShareClick(post) }
        
        // Views are tracked only for posts the viewer did not write.
        if (post.user_id != currentUserId) {
            PostShareAndViewHelper.trackView(currentUserId, post.id) { newViews ->
                val boundItem = currentList.getOrNull(h.adapterPosition) as? ProfileItem.PostItem
                if (boundItem?.post?.id == post.id) {
                    h.tvViewsCount.text = newViews.toString()
                }
            }
        }
        
        val sp = post.shared_post
        // When the post shares another post, the original is drawn inside the card with its own
        // author, time, text, media and link preview.
        if (sp != null) {
            h.cardSharedPost.visibility = View.VISIBLE
            VerifiedBadgeHelper.setNameWithBadge(h.tvSharedUsername, sp.username, sp.is_verified)
            h.tvSharedTime.text = TimeFormatter.formatRelativeTime(sp.created_at)
            
            val spAvatar = sp.profile_image_url
            // A missing original avatar clears any pending load before showing the placeholder.
            if (!spAvatar.isNullOrEmpty()) {
                Glide.with(h.itemView.context).load(OfflineStore.resolveUrl(spAvatar)).placeholder(android.R.drawable.ic_menu_myplaces).into(h.imgSharedAvatar)
            } else {
                Glide.with(h.itemView.context).clear(h.imgSharedAvatar)
                h.imgSharedAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)
            }
            
            val spContent = sp.content
            // Shared text is shown only when non-blank.
            if (!spContent.isNullOrBlank()) {
                h.tvSharedContent.visibility = View.VISIBLE
                LinkSafetyHelper.applySafeLinks(h.tvSharedContent, spContent)
            } else {
                h.tvSharedContent.visibility = View.GONE
            }
            
            val sharedImage = sp.image_url
            val sharedVideo = sp.video_url
            val sharedHasMedia = !sharedImage.isNullOrEmpty() || !sharedVideo.isNullOrEmpty()
            LinkPreviewBinder.bind(h.sharedLinkPreviewContainer, sp.link_preview, sharedHasMedia)
            if (!sharedImage.isNullOrEmpty()) {
                h.imgSharedImage.visibility = View.VISIBLE
                Glide.with(h.itemView.context).load(OfflineStore.resolveUrl(sharedImage)).placeholder(android.R.drawable.ic_menu_gallery).into(h.imgSharedImage)
            } else {
                h.imgSharedImage.visibility = View.GONE
            }
            
            // A shared video takes the place of the shared image; if both are present, only the
            // video is shown.
            if (!sharedVideo.isNullOrEmpty()) {
                h.sharedVideoContainer.visibility = View.VISIBLE
                h.imgSharedImage.visibility = View.GONE
                // Opens the shared original's own video and post id in the full-screen player.
                val openOrigVid = View.OnClickListener {
                    val i = Intent(h.itemView.context, FullScreenVideoActivity::class.java)
                    i.putExtra("VIDEO_URL", sp.video_url)
                    i.putExtra("POST_ID", sp.id)
                    h.itemView.context.startActivity(i)
                }
                OfflineStore.bindLazyFeedVideo(h.sharedVideoContainer, h.sharedVideoPost, h.btnSharedMuteToggle, sharedVideo, openOrigVid)
                // The container and the overlay on top of it both open the full-screen player, so
                // a tap anywhere on the video counts.
                h.sharedVideoContainer.setOnClickListener(openOrigVid)
                h.sharedVideoTouchOverlay.setOnClickListener(openOrigVid)
            } else {
                // The player is released when the shared post has no video, so a recycled row does
                // not keep the previous video loaded.
                h.sharedVideoPost.release()
                h.sharedVideoContainer.visibility = View.GONE
            }

            // Tapping the card opens the original post's details with its owner id, not the
            // sharing post.
            h.cardSharedPost.setOnClickListener {
                val i = Intent(h.itemView.context, PostDetailsActivity::class.java)
                i.putExtra("POST_ID", sp.id)
                i.putExtra("POST_OWNER_ID", sp.user_id)
                h.itemView.context.startActivity(i)
            }
        } else {
            // Without a shared post, the shared video is released and the card, preview and card
            // listener are all reset.
            h.sharedVideoPost.release()
            h.sharedVideoContainer.visibility = View.GONE
            LinkPreviewBinder.bind(h.sharedLinkPreviewContainer, null, true)
            h.cardSharedPost.visibility = View.GONE
            h.cardSharedPost.setOnClickListener(null)
        }
        
        // Hide interaction buttons
        h.layoutPostUserActions.visibility = View.GONE
        // Block and report buttons stay hidden on every post row; for others' posts those actions
        // are reached through the long-press menu instead.
        h.btnBlock.visibility = View.GONE
        h.btnReport.visibility = View.GONE
        
        // The menu is rebuilt on every press from the post captured at bind time, so it reflects
        // that post's current text, media and ownership.
        val longClickListener = View.OnLongClickListener { v ->
            val popup = PopupMenu(v.context, v)
            // Ids are handed out in order from 1 and only to the entries that apply. For example,
            // another user's post with an image and a video gets save image 1, save video 2, mute
            // 3, report 4 and block 5, while copy, pin, edit and delete stay -1.
            var nextId = 1
            val copyId = if (!post.content.isNullOrBlank()) nextId++ else -1
            val saveImgId = if (!post.image_url.isNullOrEmpty()) nextId++ else -1
            val saveVidId = if (!post.video_url.isNullOrEmpty()) nextId++ else -1
            // Mute always gets an id, so the menu is never empty.
            val muteId = nextId++
            val own = (post.user_id == currentUserId)
            // Pin, edit and delete appear only on the viewer's own posts; report and block appear
            // only on others'.
            val pinId = if (own) nextId++ else -1
            val editId = if (own) nextId++ else -1
            val deleteId = if (own) nextId++ else -1
            val reportId = if (!own) nextId++ else -1
            val blockId = if (!own) nextId++ else -1

            if (copyId != -1) popup.menu.add(0, copyId, 0, h.itemView.context.getString(R.string.post_menu_copy))
            if (saveImgId != -1) popup.menu.add(0, saveImgId, 0, h.itemView.context.getString(R.string.post_menu_save_img))
            if (saveVidId != -1) popup.menu.add(0, saveVidId, 0, h.itemView.context.getString(R.string.post_menu_save_vid))
            popup.menu.add(0, muteId, 0, h.itemView.context.getString(R.string.post_menu_mute))

            if (pinId != -1) {
                // The pin entry reads as unpin when the post is already pinned.
                val txt = if (post.is_pinned) R.string.post_menu_unpin else R.string.post_menu_pin
                popup.menu.add(0, pinId, 0, h.itemView.context.getString(txt))
            }
            if (editId != -1) popup.menu.add(0, editId, 0, h.itemView.context.getString(R.string.post_menu_edit))
            if (deleteId != -1) {
                // For a post that shares another, the delete entry reads as unshare; it still uses
                // the same delete id.
                val deleteText = if (post.shared_post_id != null) R.string.post_menu_unshare else R.string.post_menu_delete
                popup.menu.add(0, deleteId, 0, h.itemView.context.getString(deleteText))
            }
            if (reportId != -1) popup.menu.add(0, reportId, 0, h.itemView.context.getString(R.string.post_menu_report))
            if (blockId != -1) popup.menu.add(0, blockId, 0, h.itemView.context.getString(R.string.post_menu_block))

            // The listener receives every id, including -1 for the absent entries, along with the
            // post and this adapter whose callbacks it uses.
            popup.setOnMenuItemClickListener(UserProfileAdapterMenuListener(
                copyId, v, post, saveImgId, saveVidId, muteId,
                this, pinId, editId, deleteId, reportId, blockId
            ))
            popup.show()
            // Returning true consumes the long press so no click follows it.
            true
        }
        
        val linkPreviewContainer = h.linkPreviewContainer
        val postImage = post.image_url
        val postVideo = post.video_url
        val postHasMedia = !postImage.isNullOrEmpty() || !postVideo.isNullOrEmpty()
        // The long-press listener is also passed to the link preview, alongside whether the post
        // has media.
        LinkPreviewBinder.bind(linkPreviewContainer, post.link_preview, postHasMedia, longClickListener)

        // The more button opens the same menu on a plain tap; the boolean the listener returns is
        // ignored.
        h.btnPostMore?.setOnClickListener { v -> longClickListener.onLongClick(v) }
        // The same listener is attached to the row and to each content view, so a long press
        // almost anywhere in the post opens the menu, including inside the shared card.
        h.itemView.setOnLongClickListener(longClickListener)
        h.tvContent.setOnLongClickListener(longClickListener)
        h.imgPostImage.setOnLongClickListener(longClickListener)
        h.videoContainer.setOnLongClickListener(longClickListener)
        h.videoTouchOverlay.setOnLongClickListener(longClickListener)
        h.cardSharedPost.setOnLongClickListener(longClickListener)
        h.tvSharedContent.setOnLongClickListener(longClickListener)
        h.imgSharedImage.setOnLongClickListener(longClickListener)
        h.sharedVideoContainer.setOnLongClickListener(longClickListener)
        h.sharedVideoTouchOverlay.setOnLongClickListener(longClickListener)
        
        // A tap on the image opens it full-screen only when the post has an image.
        h.imgPostImage.setOnClickListener {
            if (!postImage.isNullOrEmpty()) {
                val intent = Intent(h.itemView.context, FullScreenImageActivity::class.java)
                intent.putExtra("IMAGE_URL", post.image_url)
                intent.putExtra("POST_ID", post.id)
                h.itemView.context.startActivity(intent)
            }
        }

        // Shared by the container and the overlay, and also given to bindLazyFeedVideo; it does
        // nothing when the post has no video.
        val openFullVideo = View.OnClickListener {
            if (!postVideo.isNullOrEmpty()) {
                val intent = Intent(h.itemView.context, FullScreenVideoActivity::class.java)
                intent.putExtra("VIDEO_URL", post.video_url)
                intent.putExtra("POST_ID", post.id)
                h.itemView.context.startActivity(intent)
            }
        }
        h.videoContainer.setOnClickListener(openFullVideo)
        h.videoTouchOverlay.setOnClickListener(openFullVideo)

        // Every post row shows the avatar passed to the constructor, not one read from the post; a
        // null value shows the placeholder.
        val activeAvatar = userProfileImageUrl ?: ""
        if (activeAvatar.isNotEmpty()) {
            // The same http check and host prefix as the header avatar turn a path into a full
            // URL.
            val avatarUrl = if (activeAvatar.startsWith("http")) activeAvatar else "https://app.example${activeAvatar}"
            Glide.with(h.itemView.context).load(avatarUrl).placeholder(android.R.drawable.ic_menu_myplaces).into(h.imgAvatar)
        } else {
            Glide.with(h.itemView.context).clear(h.imgAvatar)
            h.imgAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)
        }
        
        if (!postImage.isNullOrEmpty()) {
            h.imgPostImage.visibility = View.VISIBLE
            val fullUrl = if (postImage.startsWith("http")) postImage else "https://app.example${postImage}"
            // A failed load shows the error drawable instead of leaving the placeholder in place.
            Glide.with(h.itemView.context).load(fullUrl).placeholder(android.R.drawable.ic_menu_gallery).error(android.R.drawable.ic_menu_close_clear_cancel).into(h.imgPostImage)
        } else {
            h.imgPostImage.visibility = View.GONE
        }
        
        // This runs after the image block, so when a post has both an image and a video the video
        // hides the image.
        if (!postVideo.isNullOrEmpty()) {
            h.videoContainer.visibility = View.VISIBLE
            h.imgPostImage.visibility = View.GONE
            OfflineStore.bindLazyFeedVideo(h.videoContainer, h.videoPost, h.btnMuteToggle, postVideo, openFullVideo)
        } else {
            // Releasing the player when there is no video keeps a recycled row from holding on to
            // the previous post's video.
            h.videoPost.release()
            h.videoContainer.visibility = View.GONE
        }
        
        } else {
            val h = holder as LoadMoreViewHolder
            // Each tap asks the caller for the next page; repeated taps call onLoadMore again.
            h.btnLoadMore.setOnClickListener { onLoadMore() }
        }
    }

    // Both players are released when a row is recycled, so no video outlives the post it belonged
    // to.
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is PostViewHolder) {
            holder.videoPost.release()
            holder.sharedVideoPost.release()
        }
        super.onViewRecycled(holder)
    }

    // Pausing on detach stops playback of rows scrolled off screen without releasing them, so they
    // can resume if they come back before being recycled.
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is PostViewHolder) {
            // Pause errors are swallowed so that a failing player cannot break detaching the row.
            try { holder.videoPost.pause() } catch (_: Exception) { }
            try { holder.sharedVideoPost.pause() } catch (_: Exception) { }
            (holder.videoContainer.findViewWithTag<TextView>("sela_vbar_play"))?.text = "▶"
            (holder.sharedVideoContainer.findViewWithTag<TextView>("sela_vbar_play"))?.text = "▶"
        }
    }

    // Properties typed nullable are views the header layout may lack, and binding reaches them
    // through safe calls; a non-null property whose id is missing from the layout fails when the
    // holder is built.
    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvProfileName)
        val tvUsername: TextView = view.findViewById(R.id.tvProfileUsername)
        val tvPublicId: TextView = view.findViewById(R.id.tvProfilePublicId)
        /**
         * The job title, the second meta row, the website, the birth date and the social strip are
         * all optional.
         */
        val tvJobTitle: TextView? = view.findViewById(R.id.tvProfileJobTitle)
        val tvBio: TextView = view.findViewById(R.id.tvProfileBio)
        val layoutMeta: LinearLayout = view.findViewById(R.id.layoutProfileMeta)
        val tvLocation: TextView = view.findViewById(R.id.tvProfileLocation)
        val tvPhone: TextView = view.findViewById(R.id.tvProfilePhone)
        val layoutMetaExtra: LinearLayout? = view.findViewById(R.id.layoutProfileMetaExtra)
        val tvWebsite: TextView? = view.findViewById(R.id.tvProfileWebsite)
        val tvBirthDate: TextView? = view.findViewById(R.id.tvProfileBirthDate)
        val scrollSocialLinks: View? = view.findViewById(R.id.scrollProfileSocialLinks)
        val layoutSocialLinks: LinearLayout? = view.findViewById(R.id.layoutProfileSocialLinks)
        val tvPosts: TextView = view.findViewById(R.id.tvProfilePosts)
        val tvFollowers: TextView = view.findViewById(R.id.tvProfileFollowers)
        val tvFollowing: TextView = view.findViewById(R.id.tvProfileFollowing)
        val btnMore: View = view.findViewById(R.id.btnProfileMore)
        val btnFollow: MaterialButton = view.findViewById(R.id.btnProfileFollow)
        val btnMessage: MaterialButton = view.findViewById(R.id.btnProfileMessage)
        val btnSupport: MaterialButton = view.findViewById(R.id.btnProfileSupport)
        val layoutActions: LinearLayout = view.findViewById(R.id.layoutProfileActions)
        val imgAvatar: CircleImageView = view.findViewById(R.id.imgProfileAvatar)
        val layoutCover: View = view.findViewById(R.id.layoutProfileCover)
        val imgCover: ImageView = view.findViewById(R.id.imgProfileCover)
        val cardProfileComposer: View = view.findViewById(R.id.cardProfileComposer)
        val btnProfileComposer: View = view.findViewById(R.id.btnProfileComposer)
        val imgProfileComposerAvatar: CircleImageView = view.findViewById(R.id.imgProfileComposerAvatar)
        val tvProfileComposerHint: TextView = view.findViewById(R.id.tvProfileComposerHint)
    }

    class LoadMoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val btnLoadMore: MaterialButton = view.findViewById(R.id.btnLoadMore)
    }

    // Lookups run once per holder, and each bind reuses these references. The nullable fields are
    // optional in item_post, and the two InlineVideoView players belong to the holder and are
    // released and paused by the adapter's lifecycle overrides.
    class PostViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvPinnedBadge: TextView? = view.findViewById(R.id.tvPinnedPostBadge)
        val tvUsername: TextView = view.findViewById(R.id.tvPostUsername)
        val tvTime: TextView = view.findViewById(R.id.tvPostTime)
        val btnPostMore: TextView? = view.findViewById(R.id.btnPostMore)
        val tvContent: TextView = view.findViewById(R.id.tvPostContent)
        val tvLikesCount: TextView = view.findViewById(R.id.tvLikesCount)
        val tvCommentsCount: TextView = view.findViewById(R.id.tvCommentsCount)
        val layoutPostUserActions: LinearLayout = view.findViewById(R.id.layoutPostUserActions)
        val btnFollow: MaterialButton = view.findViewById(R.id.btnFollow)
        val btnMessage: MaterialButton = view.findViewById(R.id.btnMessage)
        val btnSupport: MaterialButton = view.findViewById(R.id.btnSupport)
        val btnBlock: MaterialButton = view.findViewById(R.id.btnBlock)
        val btnReport: MaterialButton = view.findViewById(R.id.btnReport)
        val tvLikeIcon: TextView = view.findViewById(R.id.tvLikeIcon)
        val btnLike: LinearLayout = view.findViewById(R.id.btnLike)
        val btnLikePick: TextView? = view.findViewById(R.id.btnLikePick)
        val btnComments: LinearLayout = view.findViewById(R.id.btnComments)
        val imgAvatar: CircleImageView = view.findViewById(R.id.imgPostAvatar)
        val imgPostImage: ImageView = view.findViewById(R.id.imgPostImage)
        val videoContainer: RelativeLayout = view.findViewById(R.id.videoContainer)
        val videoPost: InlineVideoView = view.findViewById(R.id.videoPost)
        val videoTouchOverlay: View = view.findViewById(R.id.videoTouchOverlay)
        val btnMuteToggle: MaterialButton = view.findViewById(R.id.btnMuteToggle)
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
        val btnSharedMuteToggle: MaterialButton = view.findViewById(R.id.btnSharedMuteToggle)
    }

    // Tells ListAdapter which rows are the same entity and whether they changed, so only the
    // affected rows rebind.
    class DiffCallback : DiffUtil.ItemCallback<ProfileItem>() {
        override fun areItemsTheSame(oldItem: ProfileItem, newItem: ProfileItem): Boolean {
            return when {
                // There is only one header, so any two headers count as the same row and an
                // updated header rebinds in place instead of being removed and re-added.
                oldItem is ProfileItem.Header && newItem is ProfileItem.Header -> true
                // Posts are matched by id, so edits to a post update its existing row.
                oldItem is ProfileItem.PostItem && newItem is ProfileItem.PostItem -> oldItem.post.id == newItem.post.id
                oldItem is ProfileItem.LoadMore && newItem is ProfileItem.LoadMore -> true
                else -> false
            }
        }

        override fun areContentsTheSame(oldItem: ProfileItem, newItem: ProfileItem): Boolean {
            // Content equality relies on ProfileItem's equals; any field difference it detects
            // triggers a rebind of that row.
            return oldItem == newItem
        }
    }
}
