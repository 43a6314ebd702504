/*
 * Builds each story-like row in code and binds a StoryLikeUser list to it. onCreateViewHolder
 * assembles an avatar, a name/time column, an emoji and a follow button in a horizontal
 * LinearLayout and passes the views to VH. onBindViewHolder fills them for each item. Taps on the
 * avatar, name or time go to onUserClick. The follow button calls onFollowToggle with the item,
 * its current position, the button and this adapter, and the caller handles the follow itself and
 * any restyling.
 */
package com.alvitra.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView

/**
 * قائمة إعجابات الستوري — كل سطر: صورة، الاسم، الوقت، الإيموجي، زر متابعة (لو مش المستخدم الحالي).
 */
class StoryLikesAdapter(
    private val items: List<StoryLikeUser>,
    private val onUserClick: (StoryLikeUser) -> Unit,
    private val onFollowToggle: (StoryLikeUser, Int, TextView, StoryLikesAdapter) -> Unit
) : RecyclerView.Adapter<StoryLikesAdapter.VH>() {

    /**
     * Holds direct references to the row's child views, since they are created in code without
     * ids.
     */
    class VH(
        val row: LinearLayout,
        val imgAvatar: CircleImageView,
        val tvName: TextView,
        val tvTime: TextView,
        val tvEmoji: TextView,
        val btnFollow: TextView
    ) : RecyclerView.ViewHolder(row)

    /**
     * viewType is ignored, so every row has the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val ctx = parent.context

        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            // يعكس اتجاه الصف تلقائياً لـ RTL في العربية
            layoutDirection = LocaleHelper.layoutDir(ctx)
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Padding, avatar size and margins in this method are in pixels, as these View setters
            // take them, with no density scaling.
            setPadding(6, 18, 6, 18)
        }

        val imgAvatar = CircleImageView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(112, 112).apply {
                marginEnd = 24
            }
        }

        /**
         * Width 0 with weight 1 gives this column all the space left after the avatar, emoji and
         * button, so a long name is cut off with an ellipsis instead of pushing the button out.
         */
        val metaCol = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        }

        val tvName = TextView(ctx).apply {
            textSize = 14.5f
            setTextColor(Color.parseColor("#0F172A"))
            setTypeface(null, android.graphics.Typeface.BOLD)
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
        }

        val tvTime = TextView(ctx).apply {
            textSize = 11.5f
            setTextColor(Color.parseColor("#64748B"))
        }

        metaCol.addView(tvName)
        metaCol.addView(tvTime)

        val tvEmoji = TextView(ctx).apply {
            textSize = 20f
            setPadding(16, 0, 16, 0)
        }

        val btnFollow = TextView(ctx).apply {
            textSize = 12f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setPadding(28, 12, 28, 12)
            gravity = Gravity.CENTER
        }

        /**
         * The order of addView sets the visual order, and the row's layoutDirection mirrors it for
         * right-to-left.
         */
        row.addView(imgAvatar)
        row.addView(metaCol)
        row.addView(tvEmoji)
        row.addView(btnFollow)

        return VH(row, imgAvatar, tvName, tvTime, tvEmoji, btnFollow)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]

        // Only a null username falls back to the default string, and an empty name is shown as it
        // is.
        holder.tvName.text = item.username ?: holder.itemView.context.getString(R.string.up_default_user)
        holder.tvTime.text = TimeFormatter.formatRelativeTime(item.liked_at)
        // ifBlank also catches whitespace-only emoji, so they are shown as a heart.
        holder.tvEmoji.text = item.emoji.ifBlank { "❤️" }

        // صورة البروفايل
        val av = item.profile_image_url
        if (!av.isNullOrBlank()) {
            // Values starting with "http" are used as they are. Any other value is treated as a
            // path and appended to the fixed host, so "/u/5.jpg" becomes host + "/u/5.jpg".
            val fullAv = if (av.startsWith("http")) av else "https://app.example$av"
            Glide.with(holder.itemView.context)
                .load(fullAv)
                .placeholder(android.R.drawable.ic_menu_myplaces)
                .into(holder.imgAvatar)
        } else {
            // Clearing cancels any Glide load still pending on a recycled view, so an earlier
            // row's image cannot overwrite this placeholder.
            Glide.with(holder.itemView.context).clear(holder.imgAvatar)
            holder.imgAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)
        }

        // Listeners are set on every bind so that they capture this item and not the item the
        // recycled holder showed before.
        val openProfile = View.OnClickListener { onUserClick(item) }
        holder.imgAvatar.setOnClickListener(openProfile)
        holder.tvName.setOnClickListener(openProfile)
        holder.tvTime.setOnClickListener(openProfile)

        // The current user's own row stops here with the button hidden.
        if (item.is_self) {
            holder.btnFollow.visibility = View.GONE
            return
        }
        holder.btnFollow.visibility = View.VISIBLE
        // The label, text colour and background all depend on is_following: a grey pill when
        // following, and a blue pill with white text when not.
        holder.btnFollow.text = holder.itemView.context.getString(if (item.is_following) R.string.likes_follow_btn else R.string.likes_plus_follow)

        holder.btnFollow.setTextColor(
            Color.parseColor(if (item.is_following) "#334155" else "#FFFFFF")
        )
        holder.btnFollow.background = GradientDrawable().apply {
            setColor(Color.parseColor(if (item.is_following) "#E2E8F0" else "#2563EB"))
            cornerRadius = 40f
        }

        holder.btnFollow.setOnClickListener {
            // The position is read at click time rather than at bind time, because rows may have
            // moved since. The callback is skipped when the value is -1, which RecyclerView uses
            // to mean no position.
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_ID.toInt()) {
                onFollowToggle(item, pos, holder.btnFollow, this)
            }
        }
    }
}
