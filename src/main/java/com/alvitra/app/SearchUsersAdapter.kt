/*
 * Shows user search results in a RecyclerView, with an optional extra "load more" row after the
 * last user. The owner passes in the whole list and a has-more flag through updateUsers. The item
 * count and the view type of each position are both derived from those two values. Tapping a user
 * or the load-more button only calls the callbacks given to the constructor, so fetching the next
 * page and calling updateUsers again is left to the owner.
 */
package com.alvitra.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton

import de.hdodenhof.circleimageview.CircleImageView

// ===== Adapter — قائمة نتائج البحث =====
class SearchUsersAdapter(
    private val onUserClick: (UserInfoFull) -> Unit,
    private val onLoadMore: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var users: List<UserInfoFull> = emptyList()
    private var hasMore = false

    companion object {
        private const val TYPE_USER = 0
        private const val TYPE_LOAD_MORE = 1
    }

    /**
     * With 20 users and hasMore true, there are 21 items, and position 20 is the load-more row.
     */
    override fun getItemCount(): Int = users.size + if (hasMore) 1 else 0

    /**
     * Every position past the last user is the load-more row, and getItemCount allows at most one
     * such position.
     */
    override fun getItemViewType(position: Int): Int =
        if (position < users.size) TYPE_USER else TYPE_LOAD_MORE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_USER) {
            UserViewHolder(inflater.inflate(R.layout.item_search_user, parent, false))
        } else {
            LoadMoreViewHolder(inflater.inflate(R.layout.item_load_more, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is UserViewHolder) {
            val user = users[position]
            VerifiedBadgeHelper.setNameWithBadge(holder.tvDisplayName, user.display_name, user.is_verified)
            // The job title is appended after a middle dot only when it is not blank.
            holder.tvUsername.text = if (!user.job_title.isNullOrBlank()) {
                "@${user.username} · ${user.job_title}"
            } else {
                "@${user.username}"
            }

            if (!user.profile_image_url.isNullOrEmpty()) {
                Glide.with(holder.itemView.context)
                    .load(OfflineStore.resolveUrl(user.profile_image_url))
                    .placeholder(android.R.drawable.ic_menu_myplaces)
                    .error(android.R.drawable.ic_menu_myplaces)
                    .into(holder.imgAvatar)
            } else {
                // Clearing cancels any load still pending from the row's earlier use, so a
                // recycled row cannot later show another user's image.
                Glide.with(holder.itemView.context).clear(holder.imgAvatar)
                holder.imgAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)
            }

            // The listener captures this position's user, so rebinding a recycled row replaces it
            // with the new user.
            holder.itemView.setOnClickListener { onUserClick(user) }
        } else if (holder is LoadMoreViewHolder) {
            holder.btnLoadMore.setOnClickListener { onLoadMore() }
        }
    }

    fun updateUsers(newUsers: List<UserInfoFull>, more: Boolean) {
        users = newUsers
        hasMore = more
        // The whole list is replaced, so every row is redrawn, including adding or removing the
        // load-more row.
        notifyDataSetChanged()
    }

    class UserViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgAvatar: CircleImageView = view.findViewById(R.id.imgSearchAvatar)
        val tvDisplayName: TextView = view.findViewById(R.id.tvSearchDisplayName)
        val tvUsername: TextView = view.findViewById(R.id.tvSearchUsername)
    }

    class LoadMoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val btnLoadMore: MaterialButton = view.findViewById(R.id.btnLoadMore)
    }
}
