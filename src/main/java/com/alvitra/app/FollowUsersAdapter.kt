/*
 * Binds a fixed list of FollowUser entries to item_follow_user rows in a RecyclerView. Each bind
 * fills the name, the handle, an optional reason and the avatar, then decides from
 * isSuggestionsMode and the current user's id whether to show a follow button. Row taps go to
 * onClick, and follow-button taps go to onFollowClick with the row's live adapter position.
 */
package com.alvitra.app

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import com.google.android.material.button.MaterialButton

class FollowUsersAdapter(
    private val users: List<FollowUser>,
    private val currentUserId: Int,
    private val showFollowButton: Boolean = false,
    private val onFollowClick: ((FollowUser, Int) -> Unit)? = null,
    private val onClick: (FollowUser) -> Unit
) : RecyclerView.Adapter<FollowUsersAdapter.ViewHolder>() {

    /**
     * Starts equal to showFollowButton but is a var, so callers may switch button display later;
     * rows already bound keep their old state until they are rebound.
     */
    var isSuggestionsMode: Boolean = showFollowButton

    /**
     * Caches the row's child views once per inflated item, so binds don't repeat findViewById.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgAvatar: CircleImageView = view.findViewById(R.id.imgFollowAvatar)
        val tvName: TextView = view.findViewById(R.id.tvFollowName)
        val tvUsername: TextView = view.findViewById(R.id.tvFollowUsername)
        val tvReason: TextView = view.findViewById(R.id.tvFollowReason)
        val btnFollowAction: MaterialButton = view.findViewById(R.id.btnFollowAction)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_follow_user, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = users[position]
        holder.tvName.text = user.display_name
        holder.tvUsername.text = "@${user.username}"

        // Both branches set visibility because recycled views keep their old state; GONE means
        // rows without a reason reserve no space for it.
        if (!user.suggestion_reason.isNullOrBlank()) {
            holder.tvReason.text = user.suggestion_reason
            holder.tvReason.visibility = View.VISIBLE
        } else {
            holder.tvReason.visibility = View.GONE
        }

        if (!user.profile_image_url.isNullOrEmpty()) {
            // Values starting with http are used unchanged; anything else, such as a path
            // beginning with a slash, is appended to the fixed server base.
            val fullUrl = if (user.profile_image_url.startsWith("http")) user.profile_image_url
            else "https://app-server.example${user.profile_image_url}"
            Glide.with(holder.itemView.context)
                .load(fullUrl)
                .placeholder(android.R.drawable.ic_menu_myplaces)
                .into(holder.imgAvatar)
        } else {
            // Clearing cancels any load still running for a recycled view, so an old avatar can't
            // land after the placeholder is set.
            Glide.with(holder.itemView.context).clear(holder.imgAvatar)
            holder.imgAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)
        }

        // The button never appears on the signed-in user's own row, even in suggestions mode.
        if (isSuggestionsMode && user.id != currentUserId) {
            holder.btnFollowAction.visibility = View.VISIBLE
            if (user.is_following) {
                holder.btnFollowAction.text = holder.itemView.context.getString(R.string.follow_btn_following)
                holder.btnFollowAction.setTextColor(Color.parseColor("#334155"))
                holder.btnFollowAction.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#E2E8F0"))
            } else {
                holder.btnFollowAction.text = holder.itemView.context.getString(R.string.post_follow_plus)
                holder.btnFollowAction.setTextColor(Color.WHITE)
                holder.btnFollowAction.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#2563EB"))
            }

            holder.btnFollowAction.setOnClickListener {
                // The position is read at click time rather than captured at bind, so it stays
                // correct after items move; NO_POSITION means the row is leaving and the click is
                // dropped.
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    onFollowClick?.invoke(user, pos)
                }
            }
        } else {
            holder.btnFollowAction.visibility = View.GONE
        }

        // The listener is reset on every bind, so a recycled view always reports the user it
        // currently shows.
        holder.itemView.setOnClickListener { onClick(user) }
    }

    override fun getItemCount() = users.size
}
