/*
 * Feeds a RecyclerView with three kinds of card: a leading create card, one card per StoryGroup,
 * and an optional trailing load-more card. Callers push new state through updateData, which
 * replaces the list and paging flags and rebinds everything. getItemViewType and getItemCount both
 * derive the layout from the groups size and the hasMore flag, so the two must stay in step.
 * Binding resolves addresses through OfflineStore and loads images with Glide, preferring a cached
 * local file for video previews. Clicks go to the constructor callbacks, and story cards report
 * their index into groups rather than their adapter position.
 */
package com.alvitra.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.File

/**
 * hasMore alone decides whether the trailing card exists, while totalGroups is read only by
 * bindMore to compute the remaining count; isLoadingMore switches that card between its idle and
 * busy states.
 */
class StoriesAdapter(
    private var groups: List<StoryGroup>,
    private var myProfileImageUrl: String? = null,
    private var hasMore: Boolean = false,
    private var isLoadingMore: Boolean = false,
    private var totalGroups: Int = 0,
    private val onGroupClick: (Int) -> Unit,
    private val onAddClick: () -> Unit,
    private val onLoadMoreClick: (() -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder; they only need
     * to be distinct from each other.
     */
    companion object {
        private const val TYPE_CREATE = 0
        private const val TYPE_STORY  = 1
        private const val TYPE_MORE   = 2
    }

    /**
     * Every argument after newList has a default, and most defaults do not keep the current state:
     * leaving out hasMore or isLoadingMore resets them to false, which removes the More card, and
     * totalGroups falls back to the new list size. Only myProfileUrl keeps its current value when
     * omitted. notifyDataSetChanged then rebinds every card, which also refreshes the group
     * indices that the story click listeners captured.
     */
    fun updateData(newList: List<StoryGroup>, myProfileUrl: String? = myProfileImageUrl, hasMore: Boolean = false, isLoadingMore: Boolean = false, totalGroups: Int = newList.size) {
    groups            = newList
    myProfileImageUrl = myProfileUrl
        this.hasMore        = hasMore
        this.isLoadingMore  = isLoadingMore
        this.totalGroups    = totalGroups
        notifyDataSetChanged()
    }

    /**
     * The create card is always at position 0 and story cards follow at offset 1. For example,
     * with 3 groups and hasMore true, position 4 (groups.size + 1) is the More card and positions
     * 1 to 3 are stories; with hasMore false no position maps to TYPE_MORE.
     */
    override fun getItemViewType(position: Int) = when {
        position == 0 -> TYPE_CREATE
        hasMore && position == groups.size + 1 -> TYPE_MORE
        else -> TYPE_STORY
    }

    // position 0 = Create card, then groups, then optional "More" card
    override fun getItemCount() = groups.size + 1 + (if (hasMore) 1 else 0)

    /**
     * attachToRoot is false because the RecyclerView attaches the row itself; parent is passed so
     * the layout params from the XML still apply.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_CREATE -> CreateVH(inf.inflate(R.layout.item_story_create, parent, false))
            TYPE_MORE   -> MoreVH(inf.inflate(R.layout.item_story_more, parent, false))
            else        -> StoryVH(inf.inflate(R.layout.item_story_circle, parent, false))
        }
    }

    /**
     * Dispatch goes by holder class rather than view type; the position - 1 turns the adapter
     * position into a groups index, matching the offset used in getItemViewType.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CreateVH -> bindCreate(holder)
            is StoryVH  -> bindStory(holder, position - 1)
            is MoreVH   -> bindMore(holder)
        }
    }

    private fun bindCreate(holder: CreateVH) {
        holder.tvPlus.background = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.OVAL
            setColor(android.graphics.Color.parseColor("#2563EB"))
            setStroke(6, android.graphics.Color.WHITE)
        }
        // The avatar source falls back in order: the adapter's own URL, then the session's current
        // user URL, then the profile image of the session's own group. Any blank result shows the
        // stock placeholder.
        val url = myProfileImageUrl
            ?: StorySessionStore.currentUserProfileUrl
            ?: StorySessionStore.myGroup?.profile_image_url
        if (!url.isNullOrBlank()) {
            val fullUrl = OfflineStore.resolveUrl(url)
            Glide.with(holder.itemView.context)
                .load(fullUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(android.R.drawable.ic_menu_myplaces)
                .into(holder.imgAvatar)
        } else {
            holder.imgAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)
        }
        // The listener is set again on every bind, so a recycled create card never keeps a
        // listener from an earlier binding.
        holder.itemView.setOnClickListener { onAddClick() }
    }

    private fun bindMore(holder: MoreVH) {
        holder.tvArrow.background = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.OVAL
            setColor(android.graphics.Color.parseColor("#2563EB"))
        }
        // While a page is loading, the arrow is swapped for the progress bar and the label
        // changes, which tells the user that a second tap will do nothing.
        if (isLoadingMore) {
            holder.tvArrow.visibility = View.GONE
            holder.pbLoading.visibility = View.VISIBLE
            holder.tvLabel.text = holder.itemView.context.getString(R.string.stories_loading)
        } else {
            holder.tvArrow.visibility = View.VISIBLE
            holder.pbLoading.visibility = View.GONE
            holder.tvLabel.text = holder.itemView.context.getString(R.string.stories_more)
        }
        // Show how many remaining
        val loadedFriends = groups.count { !it.is_own }
        // Own groups are excluded from the loaded count. For example, totalGroups 10 with 4 friend
        // groups loaded shows "+6". If more friends are loaded than totalGroups reports, the
        // result is clamped to 0 and the badge is hidden.
        val remaining = (totalGroups - loadedFriends).coerceAtLeast(0)
        if (remaining > 0) {
            holder.tvRemaining.visibility = View.VISIBLE
            holder.tvRemaining.text = "+$remaining"
            holder.tvRemaining.background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = 24f
                setColor(android.graphics.Color.parseColor("#DBEAFE"))
            }
        } else {
            holder.tvRemaining.visibility = View.GONE
        }
        // isLoadingMore is read when the tap happens, not when the card is bound, so a tap during
        // a load is ignored even if the card has not been rebound yet.
        holder.itemView.setOnClickListener {
            if (!isLoadingMore) onLoadMoreClick?.invoke()
        }
    }

    /**
     * Returns null only for a group with no stories, which makes bindStory show its plain fallback
     * card.
     */
    private fun pickPreviewStory(g: StoryGroup): StoryItem? {
        if (g.stories.isEmpty()) return null
        // First try to find an unseen story for preview
        val unseen = g.stories.firstOrNull { !it.is_viewed }
        // The first unviewed story in list order wins. For example, [viewed, unviewed, unviewed]
        // previews the second one; if every story has been viewed, the last one is used instead.
        return unseen ?: g.stories.lastOrNull()
    }

    /**
     * An explicit thumbnail URL always wins. Otherwise the media file name is appended to a fixed
     * thumbnail endpoint, and an empty string means there is nothing to load.
     */
    private fun resolveVideoThumbEndpoint(rawThumbUrl: String?, rawMediaUrl: String?): String {
        if (!rawThumbUrl.isNullOrBlank()) return OfflineStore.resolveUrl(rawThumbUrl)

        val media = rawMediaUrl?.trim().orEmpty()
        if (media.isBlank()) return ""

        // The query string is stripped first, then the last path segment is taken. For example,
        // "v/abc/clip.mp4?t=9" yields "clip.mp4"; a media URL ending in "/" yields a blank name
        // and returns "".
        val clean = media.substringBefore("?").substringAfterLast("/")
        if (clean.isBlank()) return ""

        return "https://stories.example/api/video-thumb/$clean"
    }

    /** فيديو مُنزّل = أول إطار من الملف؛ غير ذلك = thumb endpoint. */
    private fun loadVideoThumbnailOnly(ctx: android.content.Context, target: ImageView, story: StoryItem) {
        val rawMedia = story.media_url ?: ""
        // The local-file path is tried only when OfflineStore reports the video as cached;
        // otherwise control falls straight through to the remote thumbnail.
        if (rawMedia.isNotBlank() && OfflineStore.isVideoCached(ctx, rawMedia)) {
            val full = OfflineStore.resolveUrl(rawMedia)
            val playable = OfflineStore.getPlayableVideoUri(ctx, rawMedia)
            // The cached file is handed to Glide only when the playable URI is a file URI whose
            // path still exists on disk. RESOURCE caching stores the decoded frame rather than a
            // copy of the video.
            if (playable.scheme == "file" && playable.path != null && File(playable.path!!).exists()) {
                Glide.with(ctx)
                    .load(playable)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(target)
                return
            }
            // When the video is cached but no usable local file exists, the remote thumbnail is
            // loaded here and the method returns early.
            if (full.isNotBlank()) {
                val thumbUrl = resolveVideoThumbEndpoint(story.thumb_url, rawMedia)
                if (thumbUrl.isNotBlank()) {
                    Glide.with(ctx)
                        .load(thumbUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(target)
                    return
                }
            }
        }
        val thumbUrl = resolveVideoThumbEndpoint(story.thumb_url, rawMedia)
        if (thumbUrl.isNotBlank()) {
            Glide.with(ctx)
                .load(thumbUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(target)
        } else {
            // Clearing the drawable keeps a recycled card from showing a thumbnail that belongs to
            // another group.
            target.setImageDrawable(null)
        }
    }

    private fun bindStory(holder: StoryVH, groupIdx: Int) {
        // groupIdx is already offset by onBindViewHolder, so index 0 here is adapter position 1.
        val g = groups[groupIdx]
        val ctx = holder.itemView.context
        val preview = pickPreviewStory(g)

        // Card content (background / text preview)
        holder.bottomScrim.background = android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.BOTTOM_TOP,
            intArrayOf(
                android.graphics.Color.parseColor("#E0020617"),
                android.graphics.Color.parseColor("#66020617"),
                android.graphics.Color.TRANSPARENT
            )
        )

        // A group with no stories gets the text-style card with a fixed background and an empty
        // snippet.
        if (preview == null) {
            holder.imgBg.visibility = View.GONE
            holder.textBg.visibility = View.VISIBLE
            holder.textBg.setBackgroundColor(android.graphics.Color.parseColor("#1573D4"))
            holder.tvSnippet.text = ""
        } else {
            // Any story_type other than "image" or "video", including null, is rendered as a text
            // story.
            when (preview.story_type) {
                "image" -> {
                    holder.textBg.visibility = View.GONE
                    holder.imgBg.visibility = View.VISIBLE
                    val raw = preview.media_url ?: ""
                    if (raw.isNotBlank()) {
                        Glide.with(ctx).load(OfflineStore.resolveUrl(raw))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.imgBg)
                    } else holder.imgBg.setImageDrawable(null)
                }
                "video" -> {
                    holder.textBg.visibility = View.GONE
                    holder.imgBg.visibility = View.VISIBLE
                    loadVideoThumbnailOnly(ctx, holder.imgBg, preview)
                }
                else -> {
                    holder.imgBg.visibility = View.GONE
                    holder.textBg.visibility = View.VISIBLE
                    // A missing bg_color and an unparseable one both end up with the same default
                    // color, so a bad value from the data never breaks the bind.
                    val color = try {
                        android.graphics.Color.parseColor(preview.bg_color ?: "#1573D4")
                    } catch (_: Exception) { android.graphics.Color.parseColor("#1573D4") }
                    holder.textBg.setBackgroundColor(color)
                    holder.tvSnippet.text = preview.content ?: ""
                }
            }
        }

        // Ring color based on unseen stories and ownership
        holder.ringFrame.background = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.OVAL
            // The order of the checks matters: has_unseen is tested first, so an own group that
            // still has unseen stories gets the unseen ring rather than the own-group ring.
            when {
                // Has unseen stories — blue-to-green gradient ring
                g.has_unseen -> setColors(intArrayOf(
                    android.graphics.Color.parseColor("#2563EB"),
                    android.graphics.Color.parseColor("#10B981")
                ))
                // Own group — blue gradient ring
                g.is_own -> setColors(intArrayOf(
                    android.graphics.Color.parseColor("#1573D4"),
                    android.graphics.Color.parseColor("#0EA5E9")
                ))
                // All seen — white ring
                else -> setColor(android.graphics.Color.parseColor("#CCFFFFFF"))
            }
        }

        // Profile avatar
        val url = g.profile_image_url
        if (!url.isNullOrBlank()) {
            Glide.with(ctx).load(OfflineStore.resolveUrl(url))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(android.R.drawable.ic_menu_myplaces)
                .into(holder.imgAvatar)
        } else {
            // Clearing cancels any Glide load still pending on this recycled view, so it cannot
            // overwrite the placeholder once it finishes.
            Glide.with(ctx).clear(holder.imgAvatar)
            holder.imgAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)
        }

        // An own group always shows the fixed "mine" label whatever its username is; other groups
        // fall back to a default name when username is null.
        holder.tvName.text = if (g.is_own)
            holder.itemView.context.getString(R.string.stories_mine)
        else g.username ?: holder.itemView.context.getString(R.string.up_default_user)

        // The count pill appears only for groups with two or more stories; a single story shows no
        // count.
        if (g.stories.size > 1) {
            holder.tvCountPill.visibility = View.VISIBLE
            holder.tvCountPill.text = g.stories.size.toString()
            holder.tvCountPill.background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = 24f
                setColor(android.graphics.Color.parseColor("#B80F172A"))
                setStroke(2, android.graphics.Color.parseColor("#66FFFFFF"))
            }
        } else {
            holder.tvCountPill.visibility = View.GONE
        }

        // The callback receives the groups index, not the adapter position, so callers can index
        // their own list directly.
        holder.itemView.setOnClickListener { onGroupClick(groupIdx) }
    }

    /**
     * Each holder looks up its views once at creation, so later binds reuse the references without
     * further findViewById calls.
     */
    class CreateVH(view: View) : RecyclerView.ViewHolder(view) {
        val imgAvatar: ImageView = view.findViewById(R.id.imgStoryCreateAvatar)
        val tvPlus: TextView = view.findViewById(R.id.tvStoryCreatePlus)
    }

    class StoryVH(view: View) : RecyclerView.ViewHolder(view) {
        val imgBg: ImageView = view.findViewById(R.id.imgStoryCardBg)
        val textBg: android.widget.FrameLayout = view.findViewById(R.id.storyCardTextBg)
        val tvSnippet: TextView = view.findViewById(R.id.tvStoryCardSnippet)
        val bottomScrim: View = view.findViewById(R.id.storyCardBottomScrim)
        val ringFrame: android.widget.FrameLayout = view.findViewById(R.id.storyRingFrame)
        val imgAvatar: de.hdodenhof.circleimageview.CircleImageView = view.findViewById(R.id.imgStoryUserAvatar)
        val tvCountPill: TextView = view.findViewById(R.id.tvStoryCountPill)
        val tvName: TextView = view.findViewById(R.id.tvStoryUserName)
    }

    class MoreVH(view: View) : RecyclerView.ViewHolder(view) {
        val tvArrow: TextView = view.findViewById(R.id.tvStoryMoreArrow)
        val pbLoading: android.widget.ProgressBar = view.findViewById(R.id.pbStoryMoreLoading)
        val tvLabel: TextView = view.findViewById(R.id.tvStoryMoreLabel)
        val tvRemaining: TextView = view.findViewById(R.id.tvStoryMoreRemaining)
    }
}
