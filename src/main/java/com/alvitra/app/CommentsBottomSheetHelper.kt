/*
 * Opens a comments bottom sheet for one post. Everything the sheet uses lives in local variables
 * of show() and is shared by its nested functions and listeners: the comment list, the reply
 * target and the adapter. So each call builds an independent sheet. Non-guests see cached comments
 * first; loadComments then replaces them from the server, re-caches them and reports the count.
 * Edit, delete and hide reload the whole list after success, while a reaction patches one comment
 * in place. Sending posts a reply or a top-level comment depending on the reply target, and moves
 * the text to the offline queue when the server or network is down.
 */
package com.alvitra.app

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A post's comments in a bottom sheet, for lists that do not open the post itself (search,
 * profile, feed). It loads, adds, replies, reacts, edits, hides and deletes like the post details
 * screen. Guests and restricted posts get a banner instead of the input bar. onCountChanged gets
 * the number of comments after every successful load.
 */
object CommentsBottomSheetHelper {

    /**
     * Each entry becomes a tappable TextView in the emoji row that inserts itself at the cursor.
     */
    private val SHEET_EMOJIS = listOf("😂", "❤️", "👍", "🔥", "😍", "😢", "🙏", "👏")

    fun show(
        activity: AppCompatActivity,
        post: Post,
        currentUserId: Int,
        onCountChanged: (Int) -> Unit = {}
    ) {
        // Inflated without a parent because the dialog supplies the container in setContentView.
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_comments_sheet, null)
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(view)
        // Resizing keeps the input bar above the keyboard rather than hidden under it.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Opens fully expanded. With skipCollapsed, a drag down hides the sheet instead of
        // stopping half open.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.skipCollapsed = true

        val tvTitle = view.findViewById<TextView>(R.id.tvSheetCommentsTitle)
        val tvNoComments = view.findViewById<TextView>(R.id.tvSheetNoComments)
        val recycler = view.findViewById<RecyclerView>(R.id.recyclerSheetComments)
        val tvRestricted = view.findViewById<TextView>(R.id.tvSheetCommentRestricted)
        val inputBar = view.findViewById<View>(R.id.layoutSheetCommentInputBar)
        val layoutReplying = view.findViewById<View>(R.id.layoutSheetReplyingTo)
        val tvReplying = view.findViewById<TextView>(R.id.tvSheetReplyingTo)
        val btnCancelReply = view.findViewById<TextView>(R.id.btnSheetCancelReply)
        val scrollEmoji = view.findViewById<View>(R.id.scrollSheetEmojiBar)
        val layoutEmojiRow = view.findViewById<LinearLayout>(R.id.layoutSheetEmojiRow)
        val btnToggleEmoji = view.findViewById<TextView>(R.id.btnSheetToggleEmoji)
        val etInput = view.findViewById<EditText>(R.id.etSheetCommentInput)
        val btnSend = view.findViewById<View>(R.id.btnSheetSendComment)

        view.findViewById<View>(R.id.btnCloseCommentsSheet).setOnClickListener { dialog.dismiss() }

        val isGuest = GuestAuthHelper.isGuest(activity)
        // Also given to the adapter and changed in place, so each change is followed by
        // updateComments.
        val comments = mutableListOf<Comment>()
        // Null means a top-level comment. startReply sets it and cancelReply clears it.
        var replyingTo: Comment? = null
        // Posts open to everyone get the "public comment" hint.
        val defaultHint = activity.getString(
            if ((post.comment_privacy ?: "everyone") == "everyone") R.string.comments_write_public_hint
            else R.string.comments_write_hint
        )
        // A null privacy setting counts as "everyone" for this hint.
        etInput.hint = defaultHint
        tvTitle.text = activity.getString(R.string.comments_title)

        fun cancelReply() {
            replyingTo = null
            layoutReplying.visibility = View.GONE
            // Restores the hint that startReply replaced with the reply prompt.
            etInput.hint = defaultHint
        }

        fun hideKeyboard() {
            (activity.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(etInput.windowToken, 0)
        }

        // lateinit because the nested functions below refer to it before it is built. None of them
        // can run until it is assigned, as loadComments is first called at the end.
        lateinit var adapter: CommentsAdapter

        fun loadComments() {
            RetrofitClient.instance.getComments(post.id, currentUserId).enqueue(object : Callback<CommentsResponse> {
                override fun onResponse(call: Call<CommentsResponse>, response: Response<CommentsResponse>) {
                    val body = response.body()
                    // A failed or empty response changes nothing, so cached or earlier comments
                    // stay on screen.
                    if (!response.isSuccessful || body == null) return
                    comments.clear(); comments.addAll(body.comments)
                    adapter.updateComments(comments)
                    tvNoComments.visibility = if (comments.isEmpty()) View.VISIBLE else View.GONE
                    // With 0 comments the plain title shows; with 5 the count variant shows 5.
                    tvTitle.text = if (comments.isEmpty()) activity.getString(R.string.comments_title)
                    else activity.getString(R.string.comments_title_count, comments.size)
                    // Guests never write to the offline cache, matching the read side, which skips
                    // the cache for them too.
                    if (!isGuest) OfflineStore.saveComments(activity, post.id, comments)
                    // Called only after a successful load, with the size of the list the server
                    // returned.
                    onCountChanged(comments.size)
                }
                override fun onFailure(call: Call<CommentsResponse>, t: Throwable) {
                    // Offline, the cached comments stay on screen.
                }
            })
        }

        fun startReply(parent: Comment) {
            // Only an explicit false blocks replies; null lets them through.
            if (post.can_comment == false) {
                Toast.makeText(activity, post.comment_restriction_reason ?: activity.getString(R.string.comments_restricted), Toast.LENGTH_SHORT).show()
                return
            }
            replyingTo = parent
            layoutReplying.visibility = View.VISIBLE
            tvReplying.text = "${activity.getString(R.string.comments_reply_prefix)} ${activity.getString(R.string.pd_replying_to, parent.username)}"
            etInput.hint = activity.getString(R.string.pd_write_reply_hint, parent.username)
            etInput.requestFocus()
            (activity.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(etInput, InputMethodManager.SHOW_IMPLICIT)
        }

        fun reactToComment(comment: Comment, emoji: String) {
            // No request is sent without a positive user id.
            if (currentUserId <= 0) return
            RetrofitClient.instance.reactToComment(comment.id, ReactCommentRequest(currentUserId, emoji))
                .enqueue(object : Callback<ReactCommentResponse> {
                    override fun onResponse(call: Call<ReactCommentResponse>, response: Response<ReactCommentResponse>) {
                        val body = response.body()
                        if (!response.isSuccessful || body == null) {
                            Toast.makeText(activity, activity.getString(R.string.pd_react_fail), Toast.LENGTH_SHORT).show()
                            return
                        }
                        // Found by id again: a reload during the request may have changed the list.
                        val idx = comments.indexOfFirst { it.id == comment.id }
                        if (idx >= 0) {
                            // copy keeps the content and author and replaces only the reaction
                            // fields the server returned.
                            comments[idx] = comments[idx].copy(
                                reactions = body.reactions,
                                my_reaction = body.my_reaction,
                                likes_count = body.likes_count
                            )
                            adapter.updateComments(comments)
                            if (!isGuest) OfflineStore.saveComments(activity, post.id, comments)
                        }
                    }
                    override fun onFailure(call: Call<ReactCommentResponse>, t: Throwable) {
                        Toast.makeText(activity, activity.getString(R.string.common_conn_err), Toast.LENGTH_SHORT).show()
                    }
                })
        }

        fun editComment(comment: Comment) {
            // The dialog starts with the current text; padding values are in pixels.
            val input = EditText(activity).apply { setText(comment.content); minLines = 2; setPadding(32, 32, 32, 32) }
            AlertDialog.Builder(activity).setTitle(activity.getString(R.string.pd_edit_comment_title)).setView(input)
                .setPositiveButton(activity.getString(R.string.common_save)) { _, _ ->
                    val text = input.text.toString().trim()
                    // Blank text sends nothing, and the dialog still closes.
                    if (text.isEmpty()) return@setPositiveButton
                    RetrofitClient.instance.editComment(comment.id, EditCommentRequest(currentUserId, text))
                        .enqueue(object : Callback<BaseResponse> {
                            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                                if (response.isSuccessful) {
                                    Toast.makeText(activity, activity.getString(R.string.pd_edited_ok), Toast.LENGTH_SHORT).show()
                                    // A reload shows the edited text. Failures here are silent, as
                                    // in delete and hide.
                                    loadComments()
                                }
                            }
                            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {}
                        })
                }
                .setNegativeButton(activity.getString(R.string.common_cancel), null).show()
        }

        fun deleteComment(comment: Comment) {
            AlertDialog.Builder(activity).setTitle(activity.getString(R.string.pd_del_comment_title))
                .setMessage(activity.getString(R.string.comments_del_msg))
                .setPositiveButton(activity.getString(R.string.common_delete)) { _, _ ->
                    RetrofitClient.instance.deleteComment(comment.id, currentUserId).enqueue(object : Callback<BaseResponse> {
                        override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                            // The deleted comment leaves the list only through the reload, not by
                            // local removal.
                            if (response.isSuccessful) {
                                Toast.makeText(activity, activity.getString(R.string.pd_deleted_ok), Toast.LENGTH_SHORT).show()
                                loadComments()
                            }
                        }
                        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {}
                    })
                }
                .setNegativeButton(activity.getString(R.string.common_cancel), null).show()
        }

        fun toggleHide(comment: Comment) {
            // The reload shows whatever hidden state the server now reports for the comment.
            RetrofitClient.instance.hideComment(comment.id, currentUserId).enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) { if (response.isSuccessful) loadComments() }
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {}
            })
        }

        // Each action the adapter reports maps to one of the nested functions above. Reply and
        // react pass through requireAuth first, so guests are prompted instead.
        adapter = CommentsAdapter(
            comments = comments,
            currentUserId = currentUserId,
            postOwnerId = post.user_id,
            onReply = { c ->
                if (GuestAuthHelper.requireAuth(activity, activity.getString(R.string.guest_reason_reply))) startReply(c)
            },
            onEdit = { c -> editComment(c) },
            onDelete = { c -> deleteComment(c) },
            onHide = { c -> toggleHide(c) },
            onUserClick = { c ->
                if (c.user_id > 0) {
                    // The sheet is dismissed first so it does not stay over the profile screen.
                    dialog.dismiss()
                    activity.startActivity(Intent(activity, UserProfileActivity::class.java).putExtra("USER_ID", c.user_id))
                }
            },
            onReact = { c, emoji ->
                if (GuestAuthHelper.requireAuth(activity, activity.getString(R.string.guest_reason_react_comments))) reactToComment(c, emoji)
            },
            onLikesCountClick = { c ->
                val total = if (c.likes_count > 0) c.likes_count else c.reactions.sumOf { it.count }
                PostLikesHelper.showCommentLikesSheet(activity, c.id, currentUserId, total)
            }
        )
        // Attached before the cache is applied, so the cached rows show at once.
        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.adapter = adapter

        // Cached comments show at once; the load below replaces them.
        if (!isGuest) {
            // Any cached rows are later cleared by a successful loadComments, so nothing is shown
            // twice.
            val cached = OfflineStore.getCachedComments(activity, post.id)
            if (cached.isNotEmpty()) {
                comments.addAll(cached)
                adapter.updateComments(comments)
            }
        }
        // Reflects only the cache here; loadComments sets it again after the fetch.
        tvNoComments.visibility = if (comments.isEmpty()) View.VISIBLE else View.GONE

        when {
            // Guests get a tappable banner instead of the input bar, whatever the post's own
            // setting.
            isGuest -> {
                inputBar.visibility = View.GONE
                tvRestricted.visibility = View.VISIBLE
                tvRestricted.text = activity.getString(R.string.comments_guest_banner)
                // Tapping the banner starts the sign-in prompt.
                tvRestricted.setOnClickListener {
                    GuestAuthHelper.requireAuth(activity, activity.getString(R.string.guest_reason_comment_add))
                }
            }
            // Only an explicit false blocks commenting; the server's reason is preferred.
            post.can_comment == false -> {
                inputBar.visibility = View.GONE
                tvRestricted.visibility = View.VISIBLE
                tvRestricted.text = post.comment_restriction_reason ?: activity.getString(R.string.comments_restricted)
            }
            else -> {
                inputBar.visibility = View.VISIBLE
                tvRestricted.visibility = View.GONE
            }
        }

        SHEET_EMOJIS.forEach { em ->
            layoutEmojiRow.addView(TextView(activity).apply {
                text = em
                textSize = 22f
                setPadding(14, 6, 14, 6)
                setOnClickListener {
                    // Selection values can be -1 with no cursor, so they are raised to 0. min and
                    // max handle a backward selection: from 8 to 3, the text from 3 to 8 is
                    // replaced.
                    val start = etInput.selectionStart.coerceAtLeast(0)
                    val end = etInput.selectionEnd.coerceAtLeast(0)
                    etInput.text.replace(minOf(start, end), maxOf(start, end), em)
                    etInput.requestFocus()
                }
            })
        }
        btnToggleEmoji.setOnClickListener {
            // Shows and hides the emoji row without touching the input.
            scrollEmoji.visibility = if (scrollEmoji.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        btnCancelReply.setOnClickListener { cancelReply() }

        /** Clears the input after a send that went out or was queued. */
        fun afterSent() {
            // Clears the text and reply state and hides the keyboard. It runs after a successful
            // send and after queueing, but not after a plain failure, so failed text stays
            // editable.
            etInput.text.clear(); cancelReply(); hideKeyboard()
        }

        btnSend.setOnClickListener {
            val text = etInput.text.toString().trim()
            if (text.isEmpty()) return@setOnClickListener
            // The target is captured now, so a cancel or new reply during the request cannot
            // change which call runs or what gets queued.
            val parent = replyingTo
            // Disabled until the request ends, so a second tap cannot send twice. Both callbacks
            // enable it again.
            btnSend.isEnabled = false
            // A reply goes to the parent comment's endpoint with its id; otherwise a new comment
            // goes to the post.
            val call = if (parent != null) {
                RetrofitClient.instance.replyComment(parent.id, ReplyCommentRequest(currentUserId, text, parent.id))
            } else {
                RetrofitClient.instance.addComment(post.id, AddCommentRequest(currentUserId, post.id, text))
            }
            // Server down or no network: the comment waits in the offline queue like on the post screen.
            val queue = {
                if (parent != null) OfflineStore.enqueueReply(activity, currentUserId, post.id, parent.id, text, parent.username)
                else OfflineStore.enqueueComment(activity, currentUserId, post.id, text)
                afterSent()
                Toast.makeText(activity, activity.getString(if (parent != null) R.string.pd_reply_queued else R.string.pd_comment_queued), Toast.LENGTH_SHORT).show()
            }
            call.enqueue(object : Callback<BaseResponse> {
                override fun onResponse(c: Call<BaseResponse>, response: Response<BaseResponse>) {
                    btnSend.isEnabled = true
                    when {
                        response.isSuccessful -> { afterSent(); loadComments() }
                        // Server-unavailable status codes queue the text, the same as a network
                        // failure; any other error shows the send-failed message.
                        OfflineStore.isServerUnavailableCode(response.code()) -> queue()
                        else -> Toast.makeText(activity, activity.getString(R.string.comments_send_fail), Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(c: Call<BaseResponse>, t: Throwable) {
                    btnSend.isEnabled = true
                    // Only failures that OfflineStore treats as network or server down are queued;
                    // other exceptions just report failure.
                    if (OfflineStore.isNetworkOrServerDown(t)) queue()
                    else Toast.makeText(activity, activity.getString(R.string.comments_send_fail), Toast.LENGTH_SHORT).show()
                }
            })
        }

        // The fetch starts before the sheet shows; its callback updates the views once the
        // response arrives.
        loadComments()
        dialog.show()
    }
}
