/*
 * Binds a list of Comment records into item_comment rows, showing author, relative time, edited
 * and hidden state, a reply-to label, depth-based indentation and reaction summaries. Every user
 * action goes out through the constructor callbacks, and the adapter never changes a comment
 * itself. The caller pushes fresh data through updateComments, which redraws all rows. Reactions
 * can come from the main button, an emoji chip or the floating picker built by showReactionPicker,
 * and each of these ends in onReact with one emoji string. Which overflow menu entries appear
 * depends on comparing currentUserId with the comment author and postOwnerId.
 */
package com.alvitra.app

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.card.MaterialCardView
import de.hdodenhof.circleimageview.CircleImageView

/**
 * postOwnerId is a var and is read only when the overflow menu opens, so a new value takes effect
 * on the next menu tap without rebinding.
 */
class CommentsAdapter(
    private var comments: List<Comment>,
    private val currentUserId: Int,
    var postOwnerId: Int,
    private val onReply: (Comment) -> Unit,
    private val onEdit: (Comment) -> Unit,
    private val onDelete: (Comment) -> Unit,
    private val onHide: (Comment) -> Unit,
    private val onUserClick: (Comment) -> Unit = {},
    private val onReact: (Comment, String) -> Unit = { _, _ -> },
    private val onLikesCountClick: (Comment) -> Unit = {}
) : RecyclerView.Adapter<CommentsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_comment, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val c = comments[position]
        holder.tvUsername.text = c.username
        holder.tvTime.text = TimeFormatter.formatRelativeTime(c.created_at)
        holder.tvEdited.visibility = if (c.edited) View.VISIBLE else View.GONE

            // Avatar — tap navigates to profile
            holder.tvUsername.setOnClickListener { onUserClick(c) }
            holder.imgAvatar.setOnClickListener { onUserClick(c) }

        if (!c.profile_image_url.isNullOrEmpty()) {
            val avatarUrl = OfflineStore.resolveUrl(c.profile_image_url)
            Glide.with(holder.itemView.context)
                .load(avatarUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(android.R.drawable.ic_menu_myplaces)
                .error(android.R.drawable.ic_menu_myplaces)
                .into(holder.imgAvatar)
        } else {
            // Clearing cancels any Glide request still attached to this recycled holder, so an
            // earlier comment's avatar cannot load into this row after the default icon is set.
            Glide.with(holder.itemView.context).clear(holder.imgAvatar)
            holder.imgAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)
        }

        // Reply-to Indicator
        if (!c.reply_to_username.isNullOrEmpty()) {
            holder.tvReplyTo.text = holder.itemView.context.getString(R.string.comment_reply_to_fmt, c.reply_to_username ?: "")
            holder.tvReplyTo.visibility = View.VISIBLE
        } else {
            holder.tvReplyTo.visibility = View.GONE
        }

        // Indent nested replies by depth
        val pxLeft = when(c.depth) {
            0 -> 0
            1 -> 32
            2 -> 64
            else -> 96
        }
        // The cast requires the card's parent to give it margin layout params. Margins are written
        // on every bind because a recycled holder keeps the previous row's indent.
        val params = holder.card.layoutParams as ViewGroup.MarginLayoutParams
        params.marginStart = pxLeft
        params.marginEnd = 8
        holder.card.layoutParams = params
        
        // Highlight reply color
        if (c.depth == 0) {
            holder.card.setCardBackgroundColor(android.graphics.Color.WHITE)
        } else {
            holder.card.setCardBackgroundColor(android.graphics.Color.parseColor("#EFF6FF"))
        }

        // A hidden comment shows placeholder text at half opacity, and its real content is not
        // displayed.
        if (c.is_hidden) {
            holder.tvContent.text = holder.itemView.context.getString(R.string.comment_hidden_text)
            holder.tvContent.alpha = 0.5f
            holder.tvHidden.visibility = View.VISIBLE
        } else {
            holder.tvContent.text = c.content
            holder.tvContent.alpha = 1.0f
            holder.tvHidden.visibility = View.GONE
        }

        // Reaction button
        if (!c.my_reaction.isNullOrEmpty()) {
            holder.btnReact.text = holder.itemView.context.getString(R.string.comment_liked_fmt, c.my_reaction)
            holder.btnReact.setTextColor(android.graphics.Color.parseColor("#DC2626"))
        } else {
            holder.btnReact.text = holder.itemView.context.getString(R.string.comment_like_btn)
            holder.btnReact.setTextColor(android.graphics.Color.parseColor("#4B5563"))
        }
        holder.btnReact.setOnClickListener {
            // A tap resends the user's current emoji, so a my_reaction of "😂" sends "😂". A null or
            // blank reaction sends the heart instead.
            val existing = c.my_reaction.takeIf { !it.isNullOrBlank() } ?: "❤️"
            onReact(c, existing)
        }
        // Returning true consumes the long press so no plain click follows it.
        holder.btnReact.setOnLongClickListener { anchor ->
            showReactionPicker(c, anchor)
            true
        }
        holder.btnReactPick?.setOnClickListener { anchor ->
            showReactionPicker(c, anchor)
        }

        // Reaction count shown next to like
        val totalReactionCount = if (c.likes_count > 0) c.likes_count else c.reactions.sumOf { it.count }
        val emojiPreview = c.reactions.take(3).joinToString("") { it.emoji }
        holder.tvLikesCount?.apply {
            text = if (totalReactionCount > 0 && emojiPreview.isNotEmpty()) {
                "$emojiPreview $totalReactionCount"
            } else {
                "$totalReactionCount"
            }
            PostLikesHelper.styleCountPill(this)
            setOnClickListener { onLikesCountClick(c) }
        }

        // Emoji chips row (tap to react with that emoji)
        if (c.reactions.isNotEmpty()) {
            holder.layoutReactions.visibility = View.VISIBLE
            // Old chips are removed first because a recycled holder still holds the previous
            // comment's chips.
            holder.layoutReactions.removeAllViews()
            for (r in c.reactions) {
                // Only a positive currentUserId can mark a chip as the user's own, so an id of 0
                // or below never highlights one.
                val isMine = currentUserId > 0 && r.user_ids.contains(currentUserId)
                val chip = TextView(holder.itemView.context).apply {
                    // A count of 1 shows the bare emoji, and a count of 4 shows the emoji followed
                    // by 4.
                    text = if (r.count > 1) "${r.emoji} ${r.count}" else r.emoji
                    textSize = 12f
                    setPadding(16, 4, 16, 4)
                    setTextColor(
                        android.graphics.Color.parseColor(
                            if (isMine) "#1D4ED8" else "#374151"
                        )
                    )
                    val bg = GradientDrawable().apply {
                        cornerRadius = 24f
                        setColor(
                            android.graphics.Color.parseColor(
                                if (isMine) "#DBEAFE" else "#F8FAFC"
                            )
                        )
                        setStroke(
                            2,
                            android.graphics.Color.parseColor(
                                if (isMine) "#3B82F6" else "#E5E7EB"
                            )
                        )
                    }
                    background = bg
                    val lp = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    lp.marginEnd = 6
                    layoutParams = lp
                    // Tapping a chip reacts with that chip's emoji, whatever the user's current
                    // reaction is.
                    setOnClickListener { onReact(c, r.emoji) }
                }
                holder.layoutReactions.addView(chip)
            }
        } else {
            holder.layoutReactions.visibility = View.GONE
        }

        holder.btnReply.setOnClickListener { onReply(c) }

        // Overflow Menu Logic
        holder.btnMenu.setOnClickListener { view ->
            val popup = PopupMenu(view.context, view)
            // The item ids 1, 2 and 3 are matched again in the click listener below and in the
            // findItem visibility calls.
            popup.menu.add(0, 1, 0, holder.itemView.context.getString(R.string.comment_menu_edit))
            popup.menu.add(0, 2, 0, holder.itemView.context.getString(R.string.comment_menu_delete))
            popup.menu.add(
                0,
                3,
                0,
                holder.itemView.context.getString(
                    if (c.is_hidden) R.string.comment_menu_show else R.string.comment_menu_hide
                )
            )

            // A post owner viewing someone else's comment sees delete and hide but not edit. The
            // author of a comment on another user's post sees edit and delete only.
            val isOwner = c.user_id == currentUserId
            val isPostOwner = postOwnerId == currentUserId

            popup.menu.findItem(1)?.isVisible = isOwner
            popup.menu.findItem(2)?.isVisible = isOwner || isPostOwner
            popup.menu.findItem(3)?.isVisible = isPostOwner

            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    1 -> onEdit(c)
                    2 -> onDelete(c)
                    3 -> onHide(c)
                }
                true
            }
            popup.show()
        }
    }

    // Builds a horizontal row of seven emoji inside a focusable PopupWindow, and tapping an emoji
    // closes the window before calling onReact.
    private fun showReactionPicker(comment: Comment, anchor: View) {
        val ctx = anchor.context
        val emojis = listOf("👍", "❤️", "😂", "😮", "😢", "🙏", "🔥")
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(14, 8, 14, 8)
            background = GradientDrawable().apply {
                setColor(android.graphics.Color.WHITE)
                cornerRadius = 48f
                setStroke(2, android.graphics.Color.parseColor("#E5E7EB"))
            }
            elevation = 12f
        }
        val popup = android.widget.PopupWindow(
            row,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            // The transparent background, together with isOutsideTouchable, lets a tap outside the
            // row dismiss the focusable window.
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            isOutsideTouchable = true
        }
        emojis.forEach { em ->
            row.addView(TextView(ctx).apply {
                text = em
                textSize = 22f
                setPadding(12, 4, 12, 4)
                setOnClickListener {
                    popup.dismiss()
                    onReact(comment, em)
                }
            })
        }
        // Measuring with 0 and 0 means unspecified sizes, which gives the row its natural height
        // before it is shown so the height can be used in the y calculation.
        row.measure(0, 0)
        val loc = IntArray(2)
        anchor.getLocationOnScreen(loc)
        // The row sits 12 pixels above the anchor and is clamped to at least 100. An anchor at
        // screen y 150 with a row 80 high gives 58, which is raised to 100.
        val y = (loc[1] - row.measuredHeight - 12).coerceAtLeast(100)
        // With these gravity flags, x and y are relative to the window, so the row is centred
        // horizontally on the window rather than on the anchor. The anchor supplies only the
        // window token.
        popup.showAtLocation(anchor, Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, y)
    }

    override fun getItemCount() = comments.size

    // The list reference is replaced rather than copied, and notifyDataSetChanged rebinds every
    // visible row.
    fun updateComments(list: List<Comment>) {
        comments = list
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val card: MaterialCardView = view.findViewById(R.id.commentCard)
        val root: LinearLayout = view.findViewById(R.id.commentContainer)
        val imgAvatar: CircleImageView = view.findViewById(R.id.imgCommentAvatar)
        val tvUsername: TextView = view.findViewById(R.id.tvCommentUsername)
        val tvContent: TextView = view.findViewById(R.id.tvCommentContent)
        val tvTime: TextView = view.findViewById(R.id.tvCommentTime)
        val tvEdited: TextView = view.findViewById(R.id.tvCommentEdited)
        val tvHidden: TextView = view.findViewById(R.id.tvCommentHidden)
        val tvReplyTo: TextView = view.findViewById(R.id.tvReplyTo)
        val btnReact: TextView = view.findViewById(R.id.btnCommentReact)
        /**
         * This view and tvLikesCount are nullable, and their setup in onBindViewHolder is skipped
         * when the inflated layout lacks these ids.
         */
        val btnReactPick: TextView? = view.findViewById(R.id.btnCommentReactPick)
        val tvLikesCount: TextView? = view.findViewById(R.id.tvCommentLikesCount)
        val btnReply: TextView = view.findViewById(R.id.btnReply)
        val btnMenu: TextView = view.findViewById(R.id.btnCommentMenu)
        val layoutReactions: LinearLayout = view.findViewById(R.id.layoutCommentReactions)
    }
}
