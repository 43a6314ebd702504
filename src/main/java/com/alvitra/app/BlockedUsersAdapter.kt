/*
 * Shows a fixed list of blocked users as rows of item_blocked_user, each with a display name, an
 * @handle and a Glide-loaded avatar. An unblock tap is passed back through onUnblockClick with the
 * user and its current position. The adapter stores the caller's list reference and reads it by
 * index without ever changing it, so whoever changes that list must also notify the adapter.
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

class BlockedUsersAdapter(
    private val users: List<BlockedUser>,
    private val onUnblockClick: (BlockedUser, Int) -> Unit
) : RecyclerView.Adapter<BlockedUsersAdapter.BlockedViewHolder>() {

    class BlockedViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgAvatar: CircleImageView = view.findViewById(R.id.imgBlockedAvatar)
        val tvName: TextView = view.findViewById(R.id.tvBlockedName)
        val tvUsername: TextView = view.findViewById(R.id.tvBlockedUsername)
        val btnUnblock: MaterialButton = view.findViewById(R.id.btnUnblockUser)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlockedViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_blocked_user, parent, false)
        return BlockedViewHolder(view)
    }

    override fun onBindViewHolder(holder: BlockedViewHolder, position: Int) {
        val user = users[position]
        // An empty display_name falls back to the username, so a user with display_name "" and
        // username "sam" shows "sam".
        holder.tvName.text = if (user.display_name.isNotEmpty()) user.display_name else user.username
        holder.tvUsername.text = "@${user.username}"

        if (!user.profile_image_url.isNullOrEmpty()) {
            // Values starting with "http" (which includes https) are used as they are, and
            // anything else is treated as a server-relative path and gets the fixed host prefix.
            val fullUrl = if (user.profile_image_url.startsWith("http")) user.profile_image_url else "https://app.example${user.profile_image_url}"
            Glide.with(holder.itemView.context)
                .load(fullUrl)
                .placeholder(android.R.drawable.ic_menu_myplaces)
                .error(android.R.drawable.ic_menu_myplaces)
                .into(holder.imgAvatar)
        } else {
            // A recycled holder may still have a load pending from an earlier row, so clearing it
            // stops that image from later replacing the placeholder.
            Glide.with(holder.itemView.context).clear(holder.imgAvatar)
            holder.imgAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)
        }

        holder.btnUnblock.setOnClickListener {
            // The position is read when the click happens, not captured at bind time, because rows
            // may have shifted since binding; NO_POSITION means the row is being removed and the
            // tap is ignored.
            val currentPos = holder.adapterPosition
            if (currentPos != RecyclerView.NO_POSITION) {
                onUnblockClick(users[currentPos], currentPos)
            }
        }
    }

    override fun getItemCount(): Int = users.size
}
