/*
 * Binds chat messages to rows that can show text, an image, a video thumbnail, an audio player, a
 * reply preview, a read mark and reaction chips. The current user's messages sit on the right with
 * their own avatar, and other messages sit on the left with the sender name. Because holders are
 * reused, onBindViewHolder sets every optional part both ways on each bind. It passes taps to the
 * constructor callbacks or opens full-screen activities. A single MediaPlayer serves all rows:
 * toggleAudioPlayback creates, pauses or resumes it, a main-thread runnable moves the playing
 * row's seek bar, and stopAudio releases it, with playingMessageId tying the player to one message
 * id.
 */
package com.alvitra.app

import android.graphics.Color
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Rows are read from messages by index, so the list must not change without a matching notify
 * call. The avatar providers are called at bind time, and only when a message carries no avatar of
 * its own.
 */
class ChatMessagesAdapter(
    private val messages: List<ChatMessage>,
    private val currentUserId: Int,
    private val myAvatarUrlProvider: () -> String?,
    private val otherAvatarUrlProvider: () -> String?,
    private val onLongClick: (ChatMessage) -> Unit,
    private val onBubbleClick: (ChatMessage, android.view.View) -> Unit,
    private val onReactionChipClick: (ChatMessage, String) -> Unit
) : RecyclerView.Adapter<ChatMessagesAdapter.ViewHolder>() {

    /**
     * Looks up every child view of item_message_chat once, so binding does not repeat
     * findViewById.
     */
    class ViewHolder(view: android.view.View) : RecyclerView.ViewHolder(view) {
        val rowContainer: LinearLayout = view.findViewById(R.id.rowMsgContainer)
        val imgAvatarStart: CircleImageView = view.findViewById(R.id.imgMsgAvatarStart)
        val imgAvatarEnd: CircleImageView = view.findViewById(R.id.imgMsgAvatarEnd)
        val messageBubble: LinearLayout = view.findViewById(R.id.messageBubble)
        val tvSender: TextView = view.findViewById(R.id.tvMsgSender)
        val tvContent: TextView = view.findViewById(R.id.tvMsgContent)
        val tvTime: TextView = view.findViewById(R.id.tvMsgTime)
        val tvEdited: TextView = view.findViewById(R.id.tvMsgEdited)
        val tvRead: TextView = view.findViewById(R.id.tvMsgRead)
        val tvReplyTo: TextView = view.findViewById(R.id.tvMsgReplyTo)
        val imgImage: ImageView = view.findViewById(R.id.imgMsgImage)
        val layoutVideo: FrameLayout = view.findViewById(R.id.layoutMsgVideo)
        val imgVideoThumb: ImageView = view.findViewById(R.id.imgMsgVideoThumb)
        val layoutAudio: LinearLayout = view.findViewById(R.id.layoutMsgAudio)
        val btnAudioPlayPause: TextView = view.findViewById(R.id.btnAudioPlayPause)
        val seekAudio: SeekBar = view.findViewById(R.id.seekAudioProgress)
        val tvAudioDuration: TextView = view.findViewById(R.id.tvAudioDuration)
        val layoutReactions: LinearLayout = view.findViewById(R.id.layoutReactions)
    }

    // MediaPlayer instance used for playback of a single audio message at a time in the adapter
    private var activeMediaPlayer: MediaPlayer? = null
    /**
     * Holds the id of the message that owns activeMediaPlayer, or -1 when nothing is loaded.
     * Binding compares it with msg.id to pick the play icon and to decide whether to reset the
     * seek bar.
     */
    private var playingMessageId: Int = -1
    /**
     * Bound to the main looper, so the posted progress runnable can touch views directly.
     */
    private val audioHandler = Handler(Looper.getMainLooper())
    /**
     * Kept so that stopAudio can remove it and a resume can post it again. It is null whenever no
     * prepared playback exists.
     */
    private var progressRunnable: Runnable? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_message_chat, parent, false)
        return ViewHolder(view)
    }

    /**
     * Null or empty input gives null, so the caller falls back to a placeholder. Any value
     * starting with "http" (https as well) passes unchanged. Anything else is treated as a path
     * and appended to a fixed base address, so "/a.jpg" becomes that base followed by "/a.jpg".
     */
    private fun resolveUrl(raw: String?): String? {
        if (raw.isNullOrEmpty()) return null
        return if (raw.startsWith("http")) raw else "https://media.example$raw"
    }

    /**
     * Each visibility, listener and style below is set in both branches, because a recycled holder
     * still carries the state of the message it last showed.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val msg = messages[position]
        val isMine = (msg.sender_id == currentUserId)

        val ctx = holder.itemView.context

        // The sender label is localized for the current user. It is hidden again further down for
        // those messages.
        val displaySender = if (isMine) ctx.getString(R.string.chat_sender_me) else msg.sender_name
        holder.tvSender.text = displaySender
        holder.tvTime.text = TimeFormatter.formatRelativeTime(msg.created_at)

        // A deleted message never shows the edited tag, even if it was edited earlier.
        val isShowEdited = msg.is_edited && !msg.is_deleted
        holder.tvEdited.visibility = if (isShowEdited) android.view.View.VISIBLE else android.view.View.GONE

        // The read mark appears only on the user's own messages that are not deleted. A double
        // check means read and a single check means unread.
        val isShowRead = isMine && !msg.is_deleted
        if (isShowRead) {
            holder.tvRead.visibility = android.view.View.VISIBLE
            if (msg.is_read) {
                holder.tvRead.text = "✓✓"
                holder.tvRead.setTextColor(Color.parseColor("#2563EB"))
            } else {
                holder.tvRead.text = "✓"
                holder.tvRead.setTextColor(Color.parseColor("#6B7280"))
            }
        } else {
            holder.tvRead.visibility = android.view.View.GONE
        }

        // Avatar loading
        val avatarUrl = msg.sender_avatar ?: if (isMine) myAvatarUrlProvider() else otherAvatarUrlProvider()
        // The message's own sender_avatar takes priority; the provider for that side is asked only
        // when it is null. An empty value becomes null here, so loadCachedAvatar shows the
        // placeholder.
        val fullUrl = resolveUrl(avatarUrl)

        // A new rounded background is built on every bind, with separate fill and stroke colors
        // for own and other messages.
        val bubbleBg = android.graphics.drawable.GradientDrawable().apply {
            cornerRadius = 26f
            if (isMine) {
                setColor(Color.parseColor("#DCF8C6"))
                setStroke(1, Color.parseColor("#BBF7D0"))
            } else {
                setColor(Color.parseColor("#FFFFFF"))
                setStroke(1, Color.parseColor("#E2E8F0"))
            }
        }
        holder.messageBubble.elevation = 2f
        holder.messageBubble.background = bubbleBg


        // Build alignment and avatars
        if (isMine) {
            // END with BOTTOM pushes the bubble to the right and lines the avatar up with the
            // bubble's last line.
            holder.rowContainer.gravity = Gravity.END or Gravity.BOTTOM
            holder.tvSender.visibility = android.view.View.GONE
            holder.imgAvatarStart.visibility = android.view.View.GONE
            holder.imgAvatarEnd.visibility = android.view.View.VISIBLE
            loadCachedAvatar(holder.imgAvatarEnd, fullUrl)
        } else {
            holder.rowContainer.gravity = Gravity.START or Gravity.BOTTOM
            holder.tvSender.visibility = android.view.View.VISIBLE
            holder.imgAvatarEnd.visibility = android.view.View.GONE
            holder.imgAvatarStart.visibility = android.view.View.VISIBLE
            loadCachedAvatar(holder.imgAvatarStart, fullUrl)
        }

        // Reply-to preview
        val hasReply = !msg.is_deleted && msg.reply_to_id != null && !msg.reply_to_content.isNullOrEmpty()
        // The preview needs a live message, a reply id and non-empty quoted content. A null reply
        // sender leaves the text before the colon empty.
        if (hasReply) {
            holder.tvReplyTo.visibility = android.view.View.VISIBLE
            holder.tvReplyTo.background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = 16f
                setColor(if (isMine) Color.parseColor("#C7F0AF") else Color.parseColor("#F1F5F9"))
            }
            holder.tvReplyTo.text = "↩️ ${msg.reply_to_sender ?: ""}: ${msg.reply_to_content}"
        } else {
            holder.tvReplyTo.visibility = android.view.View.GONE
        }

        // Content and visibility
        if (msg.is_deleted) {
            // The deleted banner replaces all media and reactions. Its dimmed alpha and grey color
            // are undone in the else branch, because a reused holder would otherwise keep them.
            holder.tvContent.visibility = android.view.View.VISIBLE
            holder.tvContent.text = ctx.getString(R.string.chat_msg_deleted_banner)
            holder.tvContent.alpha = 0.6f
            holder.tvContent.setTextColor(Color.parseColor("#6B7280"))

            holder.imgImage.visibility = android.view.View.GONE
            holder.layoutVideo.visibility = android.view.View.GONE
            holder.layoutAudio.visibility = android.view.View.GONE
            holder.layoutReactions.visibility = android.view.View.GONE
        } else {
            holder.tvContent.alpha = 1f
            holder.tvContent.setTextColor(Color.parseColor("#1F2937"))

            // Whitespace-only content hides the text view, so a message with only media shows no
            // empty line.
            if (msg.content.isNotBlank()) {
                holder.tvContent.visibility = android.view.View.VISIBLE
                holder.tvContent.text = msg.content
            } else {
                holder.tvContent.visibility = android.view.View.GONE
            }

            // Image message
            if (!msg.image_url.isNullOrEmpty()) {
                holder.imgImage.visibility = android.view.View.VISIBLE
                holder.imgImage.clipToOutline = true
                // The check above rules out null and empty, so resolveUrl always returns a string
                // here. The full-screen activity receives the stored raw value, not the resolved
                // address.
                val fullImg = resolveUrl(msg.image_url)!!
                val context = ctx
                Glide.with(ctx)
                    .load(fullImg)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .into(holder.imgImage)

                holder.imgImage.setOnClickListener {
                    val intent = android.content.Intent(context, FullScreenImageActivity::class.java)
                    intent.putExtra("IMAGE_URL", msg.image_url)
                    context.startActivity(intent)
                }
            } else {
                holder.imgImage.visibility = android.view.View.GONE
                // The listener is removed so a recycled holder cannot open the previous message's
                // image.
                holder.imgImage.setOnClickListener(null)
            }

            // Video message
            if (!msg.video_url.isNullOrEmpty()) {
                holder.layoutVideo.visibility = android.view.View.VISIBLE
                // Glide decodes a frame from the video address into the thumbnail view; playback
                // itself happens only in the full-screen activity.
                val fullVid = resolveUrl(msg.video_url)!!
                val context = ctx
                Glide.with(ctx)
                    .load(fullVid)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .into(holder.imgVideoThumb)

                holder.layoutVideo.setOnClickListener {
                    val intent = android.content.Intent(context, FullScreenVideoActivity::class.java)
                    intent.putExtra("VIDEO_URL", msg.video_url)
                    context.startActivity(intent)
                }
            } else {
                holder.layoutVideo.visibility = android.view.View.GONE
                holder.layoutVideo.setOnClickListener(null)
            }

            // Audio message
            if (!msg.audio_url.isNullOrEmpty()) {
                holder.layoutAudio.visibility = android.view.View.VISIBLE
                // Padding values are in pixels, not dp.
                holder.layoutAudio.setPadding(8, 6, 8, 6)
                holder.layoutAudio.background = android.graphics.drawable.GradientDrawable().apply {
                    cornerRadius = 20f
                    setColor(if (isMine) Color.parseColor("#C7F0AF") else Color.parseColor("#F1F5F9"))
                }

                val fullAudio = resolveUrl(msg.audio_url)!!
                // Both conditions are needed: a paused player that still belongs to this message
                // shows the play icon.
                val isPlayingThis = playingMessageId == msg.id && activeMediaPlayer?.isPlaying == true
                holder.btnAudioPlayPause.text = if (isPlayingThis) "⏸" else "▶"
                holder.tvAudioDuration.text = formatSeconds(msg.audio_duration)

                // Only the playing message keeps its seek position. Any other message starts at 0,
                // so a reused holder does not show an old position.
                if (playingMessageId != msg.id) {
                    holder.seekAudio.progress = 0
                }

                // The click captures this holder, so toggleAudioPlayback updates the icon and seek
                // bar of the row that was tapped.
                holder.btnAudioPlayPause.setOnClickListener {
                    toggleAudioPlayback(msg.id, fullAudio, holder)
                }

                holder.seekAudio.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                        // Only drags by the user on the playing message seek the player. Progress
                        // is in milliseconds because the seek bar max is set to the player
                        // duration.
                        if (fromUser && playingMessageId == msg.id) {
                            try {
                                activeMediaPlayer?.seekTo(progress)
                            } catch (_: Exception) {}
                        }
                    }
                    override fun onStartTrackingTouch(sb: SeekBar) {}
                    override fun onStopTrackingTouch(sb: SeekBar) {}
                })
            } else {
                holder.layoutAudio.visibility = android.view.View.GONE
            }

            // Reactions layout
            if (msg.reactions.isNotEmpty()) {
                holder.layoutReactions.visibility = android.view.View.VISIBLE
                // Old chips are removed first, because a reused holder would otherwise stack the
                // chips of several messages.
                holder.layoutReactions.removeAllViews()
                for (r in msg.reactions) {
                    // A chip is highlighted when the current user is among those who reacted with
                    // that emoji.
                    val isMineReact = r.user_ids.contains(currentUserId)
                    val chip = TextView(ctx).apply {
                        // The count appears only when above 1, so a single reaction shows just the
                        // emoji.
                        text = if (r.count > 1) "${r.emoji} ${r.count}" else r.emoji
                        textSize = 12f
                        setPadding(16, 4, 16, 4)
                        setTextColor(Color.parseColor(if (isMineReact) "#1D4ED8" else "#374151"))
                        background = android.graphics.drawable.GradientDrawable().apply {
                            cornerRadius = 24f
                            setColor(if (isMineReact) Color.parseColor("#DBEAFE") else Color.parseColor("#FFFFFF"))
                            setStroke(2, Color.parseColor(if (isMineReact) "#3B82F6" else "#E5E7EB"))
                        }
                        val params = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        params.marginEnd = 6
                        layoutParams = params
                        // The callback receives the emoji, leaving the toggle logic to the caller.
                        setOnClickListener {
                            onReactionChipClick(msg, r.emoji)
                        }
                    }
                    holder.layoutReactions.addView(chip)
                }
            } else {
                holder.layoutReactions.visibility = android.view.View.GONE
            }
        }

        // Click and long press listeners
        holder.messageBubble.setOnClickListener {
            // Taps on a deleted bubble are ignored, while long presses below still reach
            // onLongClick.
            if (!msg.is_deleted) {
                onBubbleClick(msg, holder.messageBubble)
            }
        }
        // Returning true consumes the long press, so no ordinary click fires after it.
        val longClickListener = android.view.View.OnLongClickListener {
            onLongClick(msg)
            true
        }
        // The listener is also set on the child views, because views with their own click
        // listeners take the touch and the row would not see the long press.
        holder.itemView.setOnLongClickListener(longClickListener)
        holder.messageBubble.setOnLongClickListener(longClickListener)
        holder.imgImage.setOnLongClickListener(longClickListener)
        holder.layoutVideo.setOnLongClickListener(longClickListener)
        holder.layoutAudio.setOnLongClickListener(longClickListener)
    }

    /**
     * Loads through the disk cache but still allows the network. The same icon serves as
     * placeholder and error image, and dontAnimate avoids a fade when rows rebind.
     */
    private fun loadCachedAvatar(iv: CircleImageView, fullUrl: String?) {
        if (!fullUrl.isNullOrEmpty()) {
            Glide.with(iv.context)
                .load(fullUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .onlyRetrieveFromCache(false)
                .dontAnimate()
                .placeholder(android.R.drawable.ic_menu_myplaces)
                .error(android.R.drawable.ic_menu_myplaces)
                .into(iv)
        } else {
            // Clearing cancels any pending Glide load from a previous bind, which could otherwise
            // replace the placeholder later.
            Glide.with(iv.context).clear(iv)
            iv.setImageResource(android.R.drawable.ic_menu_myplaces)
        }
    }

    // ==================== AUDIO PLAYBACK METHODS ====================

    private fun toggleAudioPlayback(messageId: Int, fullUrl: String, holder: ViewHolder) {
        // A tap on the message that owns the player only pauses or resumes it, keeping its
        // position.
        if (playingMessageId == messageId && activeMediaPlayer != null) {
            val mp = activeMediaPlayer!!
            if (mp.isPlaying) {
                mp.pause()
                holder.btnAudioPlayPause.text = "▶"
            } else {
                mp.start()
                holder.btnAudioPlayPause.text = "⏸"
                // The pause ended the tick loop, so it starts again with the playback.
                progressRunnable?.let { audioHandler.removeCallbacks(it); audioHandler.post(it) }
            }
            return
        }

        // Stop existing playback; the row of the message that was playing goes back to the play icon.
        val previousIndex = messages.indexOfFirst { it.id == playingMessageId }
        // The previous index is looked up before stopAudio, because stopAudio resets
        // playingMessageId to -1.
        stopAudio()
        if (previousIndex >= 0) notifyItemChanged(previousIndex)

        // The id is set before preparing, so the prepared callback can tell whether this request
        // is still current. The hourglass shows while the player loads.
        playingMessageId = messageId
        holder.btnAudioPlayPause.text = "⏳"

        // A new player is created for each newly chosen message, and the old one was already
        // released by stopAudio.
        val mp = MediaPlayer()
        activeMediaPlayer = mp
        try {
            mp.setDataSource(fullUrl)
            // If another message took over before preparing finished, this start is skipped.
            mp.setOnPreparedListener { readyPlayer ->
                if (playingMessageId != messageId) return@setOnPreparedListener
                // A max of at least 1 keeps the seek bar valid when the duration is 0 or unknown.
                // A 65000 ms clip gives a max of 65000.
                holder.seekAudio.max = Math.max(1, readyPlayer.duration)
                readyPlayer.start()
                holder.btnAudioPlayPause.text = "⏸"

                // Start progress update
                progressRunnable = object : Runnable {
                    override fun run() {
                        if (playingMessageId == messageId && activeMediaPlayer != null) {
                            try {
                                val pos = readyPlayer.currentPosition
                                // A holder recycled for another message is left alone.
                                if (messages.getOrNull(holder.adapterPosition)?.id == messageId) {
                                    holder.seekAudio.progress = pos
                                    // Milliseconds become seconds for the label, so 65400 ms shows
                                    // as "1:05".
                                    holder.tvAudioDuration.text = formatSeconds(pos / 1000)
                                }
                                // The loop posts itself again every 200 ms only while playing. A
                                // pause lets it end, and the resume branch posts it again.
                                if (readyPlayer.isPlaying) {
                                    audioHandler.postDelayed(this, 200)
                                }
                            } catch (_: Exception) {}
                        }
                    }
                }
                // The first tick runs on the next main-loop pass, right after start.
                audioHandler.post(progressRunnable!!)
            }
            // stopAudio frees the player. A full rebind returns the finished row to the play icon
            // and a seek position of 0.
            mp.setOnCompletionListener {
                stopAudio()
                notifyDataSetChanged() // Reset UI icons for other bubbles
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            mp.setOnErrorListener { _, _, _ ->
                stopAudio()
                notifyDataSetChanged()
                true
            }
            // Preparing runs asynchronously. The prepared, completion and error listeners are
            // invoked later on the thread that created the player.
            mp.prepareAsync()
        } catch (_: Exception) {
            // setDataSource or prepareAsync can throw, for example on an unusable address, and the
            // row then goes back to the play icon.
            stopAudio()
            holder.btnAudioPlayPause.text = "▶"
        }
    }

    /**
     * The runnable is removed first so no tick reads a released player. stop and release are each
     * guarded, because stop throws in some player states and that must not block release.
     */
    fun stopAudio() {
        progressRunnable?.let { audioHandler.removeCallbacks(it) }
        progressRunnable = null
        playingMessageId = -1
        try {
            activeMediaPlayer?.stop()
        } catch (_: Exception) {}
        try {
            activeMediaPlayer?.release()
        } catch (_: Exception) {}
        activeMediaPlayer = null
    }

    /**
     * Negative input is clamped to 0, and minutes are not capped: 125 gives "2:05" and 3600 gives
     * "60:00".
     */
    private fun formatSeconds(sec: Int): String {
        val s = Math.max(0, sec)
        return String.format("%d:%02d", s / 60, s % 60)
    }

    /**
     * The count follows the list passed to the constructor.
     */
    override fun getItemCount(): Int = messages.size
}
