/*
 * Shows story comments in a RecyclerView, building each row in code as a vertical box holding
 * header, body and action text. Binding fills the header with author, relative time and reply tag,
 * and passes the body through LinkSafetyHelper. Tapping the action line either replies at once or,
 * where deleting is allowed, opens a reply/delete menu that routes the choice to onReply or
 * onDelete.
 */
package com.alvitra.app

import android.graphics.Color
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

/**
 * The adapter only reads items by position and never changes the list, so the list passed in fixes
 * the row count.
 */
class StoryCommentsAdapter(
    private val items: List<StoryCommentItem>,
    private val currentUserId: Int,
    private val storyOwnerId: Int,
    private val onReply: (StoryCommentItem) -> Unit,
    private val onDelete: (StoryCommentItem) -> Unit
) : RecyclerView.Adapter<StoryCommentsAdapter.VH>() {

    class VH(
        val box: LinearLayout,
        val tvHead: TextView,
        val tvBody: TextView,
        val tvActions: TextView
    ) : RecyclerView.ViewHolder(box)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val ctx = parent.context

        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = LocaleHelper.layoutDir(ctx)
            // The box is a direct child of the RecyclerView, so it needs
            // RecyclerView.LayoutParams; these margins and the padding below are raw pixels, not
            // dp.
            layoutParams = RecyclerView.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(8, 8, 8, 8) }
            setPadding(24, 18, 24, 18)
            setBackgroundColor(Color.parseColor("#F8FAFC"))
        }

        val tvHead = TextView(ctx).apply {
            textSize = 12f
            setTextColor(Color.parseColor("#1E3A8A"))
            setTypeface(null, android.graphics.Typeface.BOLD)
        }

        val tvBody = TextView(ctx).apply {
            textSize = 14f
            setTextColor(Color.parseColor("#111827"))
            setPadding(0,6,0,6)
        }

        val tvActions = TextView(ctx).apply {
            textSize = 12f
            setTextColor(Color.parseColor("#2563EB"))
        }

        box.addView(tvHead)
        box.addView(tvBody)
        box.addView(tvActions)
        return VH(box, tvHead, tvBody, tvActions)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val c = items[position]

        // The comment's author and the story's owner may delete. With currentUserId 7, a comment
        // by 7 on a story owned by 3 is deletable, and so is any comment on a story owned by 7.
        val canDelete = (c.user_id == currentUserId) || (storyOwnerId == currentUserId)

        // A null or blank reply_to_username gives an empty tag, so top-level comments get no reply
        // suffix.
        val replyTag =
            if (!c.reply_to_username.isNullOrBlank())
                holder.itemView.context.getString(R.string.sv_reply_tag_fmt, c.reply_to_username ?: "")
            else ""

        // The header is the author (or the default-user string when username is null), a bullet,
        // the relative time, then any reply tag.
        holder.tvHead.text =
            "${c.username ?: holder.itemView.context.getString(R.string.up_default_user)} • ${TimeFormatter.formatRelativeTime(c.created_at)}$replyTag"

        LinkSafetyHelper.applySafeLinks(holder.tvBody, c.content)

        holder.tvActions.text = holder.itemView.context.getString(
            if (canDelete) R.string.sv_actions_reply_del else R.string.sv_actions_reply
        )
        // Without delete rights a tap replies directly; with them, it shows a two-item menu
        // instead.
        holder.tvActions.setOnClickListener {
            if (!canDelete) onReply(c)
            else {
                // Menu items are listed reply first, so the w == 0 check must stay in step with
                // this order.
                AlertDialog.Builder(holder.itemView.context)
                    .setItems(arrayOf(
                        holder.itemView.context.getString(R.string.sv_menu_reply),
                        holder.itemView.context.getString(R.string.sv_menu_delete)
                    )) { _, w ->
                        if (w == 0) onReply(c) else onDelete(c)
                    }
                    .show()
            }
        }
    }
}
