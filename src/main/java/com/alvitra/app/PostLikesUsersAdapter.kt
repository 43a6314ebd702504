/*
 * Builds each row of a post-likes list entirely in code and binds a StoryLikeUser into it.
 * onCreateViewHolder assembles a horizontal row of avatar, a weighted name/time column, an emoji
 * and a follow pill, then hands those views to VH so binding can reach them directly.
 * onBindViewHolder fills the views from items[position], loads the avatar through Glide and sends
 * clicks out through the two constructor callbacks. Follow state lives only in the items; the
 * adapter reflects it and passes the button and itself to onFollowToggle so the caller can update
 * the row.
 */
package com.alvitra.app

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Adapter for a post likes sheet: avatar + name + time + reaction emoji + Follow button.
 * Taps on the avatar, the name and the time row all route to [onUserClick].
 *
 * The "Follow" pill is shown only when [hideFollow] is false AND the liker is not the
 * current user (`is_self == false`).
 */
class PostLikesUsersAdapter(
    private val items: List<StoryLikeUser>,
    private val hideFollow: Boolean,
    private val onUserClick: (StoryLikeUser) -> Unit,
    private val onFollowToggle: (StoryLikeUser, position: Int, btnFollow: TextView, adapter: PostLikesUsersAdapter) -> Unit
) : RecyclerView.Adapter<PostLikesUsersAdapter.VH>() {

    /**
     * Holds direct references to the child views created in onCreateViewHolder, so binding never
     * searches the view hierarchy.
     */
    class VH(
        val row: LinearLayout,
        val imgAvatar: CircleImageView,
        val tvName: TextView,
        val tvTime: TextView,
        val tvEmoji: TextView,
        val btnFollow: TextView
    ) : RecyclerView.ViewHolder(row)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val ctx = parent.context

        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            // Row direction follows LocaleHelper.layoutDir, so in a right-to-left layout the
            // avatar sits on the right and marginEnd and padding mirror with it.
            layoutDirection = LocaleHelper.layoutDir(ctx)
            gravity = android.view.Gravity.CENTER_VERTICAL
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Padding, sizes and margins in this method are raw pixels, as View and LayoutParams
            // take them, so they do not scale with screen density.
            setPadding(6, 18, 6, 18)
        }

        val imgAvatar = CircleImageView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(112, 112).apply {
                marginEnd = 24
            }
        }

        val metaCol = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Width 0 with weight 1 gives this column all space left after the avatar, emoji and
            // button, so a long name ellipsizes instead of pushing the button off the row.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        val tvName = TextView(ctx).apply {
            textSize = 14.5f
            setTextColor(Color.parseColor("#0F172A"))
            setTypeface(null, Typeface.BOLD)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        val tvTime = TextView(ctx).apply {
            textSize = 11.5f
            setTextColor(Color.parseColor("#64748B"))
        }
        metaCol.addView(tvName)
        metaCol.addView(tvTime)

        // Reaction emoji column.
        val tvEmoji = TextView(ctx).apply {
            textSize = 20f
            setPadding(16, 0, 16, 0)
        }

        val btnFollow = TextView(ctx).apply {
            textSize = 12f
            setTypeface(null, Typeface.BOLD)
            setPadding(28, 12, 28, 12)
            gravity = android.view.Gravity.CENTER
        }

        row.addView(imgAvatar)
        row.addView(metaCol)
        row.addView(tvEmoji)
        row.addView(btnFollow)

        return VH(row, imgAvatar, tvName, tvTime, tvEmoji, btnFollow)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        // Only a null username gets the localized default; an empty string is shown as it is.
        holder.tvName.text = item.username ?: holder.itemView.context.getString(R.string.up_default_user)
        holder.tvTime.text = TimeFormatter.formatRelativeTime(item.liked_at)

        // Show the liker's emoji, falling back to a heart when blank.
        holder.tvEmoji.text = if (item.emoji.isNullOrBlank()) "❤️" else item.emoji

        val av = item.profile_image_url
        if (av.isNullOrBlank()) {
            // Clearing first cancels any load still pending from the recycled holder's previous
            // item, so it cannot later replace the fallback icon.
            Glide.with(holder.itemView.context).clear(holder.imgAvatar)
            holder.imgAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)
        } else {
            // Values starting with "http" are used unchanged; anything else is treated as a path
            // and appended to a fixed media host, so "/u/1.jpg" becomes that host followed by
            // "/u/1.jpg".
            val fullAv = if (av.startsWith("http")) av else "https://media.example$av"
            Glide.with(holder.itemView.context).load(fullAv)
                .placeholder(android.R.drawable.ic_menu_myplaces)
                .into(holder.imgAvatar)
        }

        // One listener shared by three views; it captures this bind's item, and each rebind
        // replaces it.
        val openProfile = View.OnClickListener { onUserClick(item) }
        holder.imgAvatar.setOnClickListener(openProfile)
        holder.tvName.setOnClickListener(openProfile)
        holder.tvTime.setOnClickListener(openProfile)

        if (!hideFollow && !item.is_self) {
            holder.btnFollow.visibility = View.VISIBLE
            holder.btnFollow.text = holder.itemView.context.getString(
                if (item.is_following) R.string.likes_follow_btn else R.string.likes_plus_follow
            )
            holder.btnFollow.setTextColor(Color.parseColor(if (item.is_following) "#334155" else "#FFFFFF"))
            holder.btnFollow.background = GradientDrawable().apply {
                setColor(Color.parseColor(if (item.is_following) "#E2E8F0" else "#2563EB"))
                cornerRadius = 40f
            }
            holder.btnFollow.setOnClickListener {
                // Position is read at click time rather than captured at bind, because inserts or
                // removals can shift it; NO_POSITION means the holder is no longer bound, so the
                // tap is dropped.
                val p = holder.bindingAdapterPosition
                if (p == RecyclerView.NO_POSITION) return@setOnClickListener
                // Passing the button and the adapter lets the caller restyle the pill or notify
                // the adapter; nothing in this adapter changes is_following.
                onFollowToggle(item, p, holder.btnFollow, this)
            }
        } else {
            // GONE rather than INVISIBLE, so the weighted column takes over the button's space.
            holder.btnFollow.visibility = View.GONE
        }
    }
}
