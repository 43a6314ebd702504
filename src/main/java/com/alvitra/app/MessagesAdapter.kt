/*
 * Binds `Message` items to rows showing sender, content, relative time and an unread dot, and
 * passes row taps to the `onClick` callback. The list is held by reference; `updateMessages` swaps
 * it and redraws every row.
 */
package com.alvitra.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class MessagesAdapter(
    private var messages: List<Message>,
    private val onClick: (Message) -> Unit
) : RecyclerView.Adapter<MessagesAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvSender: TextView = view.findViewById(R.id.tvMsgSender)
        val tvPreview: TextView = view.findViewById(R.id.tvMsgPreview)
        val tvTime: TextView = view.findViewById(R.id.tvMsgTime)
        val unreadDot: View = view.findViewById(R.id.msgUnreadDot)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val msg = messages[position]
        holder.tvSender.text = msg.sender_username
        holder.tvPreview.text = msg.content
        holder.tvTime.text = TimeFormatter.formatRelativeTime(msg.created_at)
        
        // The dot shows only when `is_read` is false.
        holder.unreadDot.visibility = if (!msg.is_read) View.VISIBLE else View.GONE

        // The listener is set again on each bind so that a recycled row reports the message it now
        // shows.
        holder.itemView.setOnClickListener { onClick(msg) }
    }

    override fun getItemCount(): Int = messages.size

    fun updateMessages(list: List<Message>) {
        this.messages = list
        // No diff of old against new is made, so every row is rebound.
        notifyDataSetChanged()
    }
}
