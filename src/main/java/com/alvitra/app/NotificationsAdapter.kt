/*
 * Renders each notification as a row with its message, relative time, unread dot and avatar, and
 * passes row taps and delete taps to the two callbacks the host supplies. Data arrives through the
 * constructor and updateNotifications, which swaps the list reference and redraws every row; the
 * adapter never changes the list itself.
 */
package com.alvitra.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

class NotificationsAdapter(
    private var notifications: List<Notification>,
    private val onClick: (Notification) -> Unit,
    private val onDelete: (Notification) -> Unit
) : RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {

    /**
     * Looks up each row's views once, when the row is inflated.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgIcon: CircleImageView = view.findViewById(R.id.imgNotifIcon)
        val tvMessage: TextView = view.findViewById(R.id.tvNotifMessage)
        val tvTime: TextView = view.findViewById(R.id.tvNotifTime)
        val unreadDot: View = view.findViewById(R.id.unreadDot)
        val btnDelete: TextView = view.findViewById(R.id.btnDeleteNotif)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val notif = notifications[position]

        holder.tvMessage.text = notif.message
        holder.tvTime.text = TimeFormatter.formatRelativeTime(notif.created_at)
        // The dot shows only for unread notifications.
        holder.unreadDot.visibility = if (notif.is_read) View.GONE else View.VISIBLE

        // Use actor's avatar if available
        val avatarUrl = notif.actor_avatar?.trim()
        // A blank avatar, the literal text null in any case (" NULL " after trimming, for
        // example), or an admin message gets the system reminder icon instead of a loaded image.
        if (!avatarUrl.isNullOrEmpty() && !avatarUrl.equals("null", ignoreCase = true) && notif.type != "admin_message") {
            // Values starting with http, which includes https, are used as they are; anything
            // else, such as /uploads/a.jpg, is appended to the fixed server base.
            val fullUrl = if (avatarUrl.startsWith("http")) avatarUrl else "https://backend.example$avatarUrl"
            Glide.with(holder.itemView.context)
                .load(fullUrl)
                .placeholder(android.R.drawable.ic_popup_reminder)
                .error(android.R.drawable.ic_popup_reminder)
                .into(holder.imgIcon)
        } else {
            // Setting the icon explicitly keeps a recycled row from showing the previous row's
            // avatar.
            holder.imgIcon.setImageResource(android.R.drawable.ic_popup_reminder)
        }

        // Listeners are rebound on every bind, so each one captures the notification now in this
        // row.
        holder.itemView.setOnClickListener { onClick(notif) }
        holder.btnDelete.setOnClickListener { onDelete(notif) }
    }

    override fun getItemCount(): Int = notifications.size

    /**
     * Redraws all rows rather than computing which items changed.
     */
    fun updateNotifications(list: List<Notification>) {
        this.notifications = list
        notifyDataSetChanged()
    }
}
