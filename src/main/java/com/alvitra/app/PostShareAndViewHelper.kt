/*
 * Drives post sharing and view counting through a shared Retrofit client, and reports new counts
 * back to the caller through callbacks rather than changing any Post itself. View tracking sends
 * each positive post id at most once per process, guarded by a synchronized set held in the
 * object. The share flow starts at showShareDialog, which builds a menu whose options shift by one
 * when the viewer may remove their own repost. From there it hands off to the repost comment
 * dialog, the external send chooser or the clipboard copy. Each successful share or removal
 * reports a root post id with a shares count, so callers can update whichever cards show that
 * post.
 */
package com.alvitra.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.util.Collections
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object PostShareAndViewHelper {

    // معرّفات المنشورات التي سُجّلت مشاهدتها مسبقًا، لتجنب إرسالها أكثر من مرة.
    private val trackedViewIds: MutableSet<Int> = Collections.synchronizedSet(mutableSetOf<Int>())

    fun trackView(userId: Int, postId: Int, onCountUpdated: ((Int) -> Unit)? = null) {
        // Set.add returns false for an id already tracked, so this line both checks and marks the
        // post. The mark stays even if the request later fails, so that post's view is not sent
        // again; ids of zero or below are ignored.
        if (postId <= 0 || !trackedViewIds.add(postId)) return

        // User ids of zero or below are sent as 0.
        RetrofitClient.getInstance()
            .recordPostViews(RecordViewsRequest(if (userId > 0) userId else 0, listOf(postId)))
            .enqueue(object : Callback<RecordViewsResponse> {
                override fun onResponse(call: Call<RecordViewsResponse>, response: Response<RecordViewsResponse>) {
                    // Views are keyed by post id as a string, so post 42 is read from key "42". A
                    // missing body or key means the callback is not called.
                    val count = response.body()?.views?.get(postId.toString())
                    if (count != null) onCountUpdated?.invoke(count)
                }

                // Failures are dropped without notice, and the id stays in the tracked set.
                override fun onFailure(call: Call<RecordViewsResponse>, t: Throwable) = Unit
            })
    }

    /**
     * Shares count against the root post: for a repost rootId is shared_post_id, otherwise it is
     * the post's own id.
     */
    fun showShareDialog(
        activity: Activity,
        currentUserId: Int,
        post: Post,
        onSharesUpdated: (rootPostId: Int, sharesCount: Int) -> Unit,
        onRepostCreated: () -> Unit = {}
    ) {
        val rootId = post.shared_post_id ?: post.id
        // A non-positive root id shows no dialog at all.
        if (rootId <= 0) return

        // Removal is offered only to a signed-in viewer on a repost they made themselves.
        val canRemoveThisRepost = currentUserId > 0 && post.user_id == currentUserId && post.shared_post_id != null
        val items = mutableListOf<String>()
        if (canRemoveThisRepost) items += activity.getString(R.string.share_remove_from_profile)
        items += activity.getString(R.string.share_in_app)
        items += activity.getString(R.string.share_external)
        items += activity.getString(R.string.share_copy_link)

        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.share_dialog_title))
            .setItems(items.toTypedArray()) { _, which ->
                val idx = if (canRemoveThisRepost) which - 1 else which
                // idx shifts the menu back so that in-app, external and copy are always 0, 1 and
                // 2. With the removal item present, tapping the second row (which = 1) gives idx
                // 0. The removal branch is tested first because idx is -1 for that row.
                when {
                    canRemoveThisRepost && which == 0 -> {
                        // Asks for confirmation before deleting the repost itself, identified by
                        // post.id.
                        AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.post_unshare_title))
                            .setMessage(activity.getString(R.string.post_unshare_msg))
                            .setPositiveButton(activity.getString(R.string.common_remove)) { _, _ ->
                                RetrofitClient.getInstance().deletePost(post.id, currentUserId)
                                    .enqueue(object : Callback<BaseResponse> {
                                        override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                                            if (response.isSuccessful) {
                                                Toast.makeText(activity, activity.getString(R.string.post_unshare_ok), Toast.LENGTH_SHORT).show()
                                                // The new count is worked out locally as this post's
                                                // shares_count minus one, floored at zero, so a
                                                // count of 0 stays 0.
                                                onSharesUpdated(rootId, java.lang.Math.max(0, post.shares_count - 1))
                                                // onRepostCreated also runs after a removal, which
                                                // lets the caller refresh its list.
                                                onRepostCreated()
                                            } else {
                                                Toast.makeText(activity, activity.getString(R.string.share_unshare_fail), Toast.LENGTH_SHORT).show()
                                            }
                                        }

                                        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                                            Toast.makeText(activity, activity.getString(R.string.common_conn_err_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                                        }
                                    })
                            }
                            .setNegativeButton(activity.getString(R.string.common_cancel), null)
                            .show()
                    }
                    idx == 0 -> {
                        // Guests get the sign-in prompt, and the repost dialog opens only when
                        // requireAuth returns true.
                        if (!GuestAuthHelper.requireAuth(activity, activity.getString(R.string.guest_reason_share_page))) return@setItems
                        // post.id is the post being shared, while rootId serves only as a fallback
                        // for the count update.
                        showRepostCommentDialog(activity, currentUserId, post.id, rootId, onSharesUpdated, onRepostCreated)
                    }
                    idx == 1 -> performExternalShare(activity, currentUserId, post, rootId, isCopyOnly = false, onSharesUpdated = onSharesUpdated)
                    idx == 2 -> performExternalShare(activity, currentUserId, post, rootId, isCopyOnly = true, onSharesUpdated = onSharesUpdated)
                }
            }
            .setNegativeButton(activity.getString(R.string.common_cancel), null)
            .show()
    }

    /**
     * Builds the comment field in code and posts a repost carrying the trimmed comment text, which
     * may be empty.
     */
    private fun showRepostCommentDialog(
        activity: Activity,
        currentUserId: Int,
        postId: Int,
        rootId: Int,
        onSharesUpdated: (rootPostId: Int, sharesCount: Int) -> Unit,
        onRepostCreated: () -> Unit
    ) {
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // These padding values are raw pixels, not density-independent units.
            setPadding(48, 24, 48, 8)
        }
        val etComment = EditText(activity).apply {
            hint = activity.getString(R.string.share_comment_hint)
            minLines = 2
            maxLines = 5
            setPadding(16, 16, 16, 16)
        }
        container.addView(etComment)

        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.share_to_profile_title))
            .setView(container)
            .setPositiveButton(activity.getString(R.string.share_now_btn)) { _, _ ->
                RetrofitClient.getInstance()
                    .sharePost(postId, SharePostRequest(currentUserId, "repost", etComment.text.toString().trim()))
                    .enqueue(object : Callback<SharePostResponse> {
                        override fun onResponse(call: Call<SharePostResponse>, response: Response<SharePostResponse>) {
                            val body = response.body()
                            if (response.isSuccessful && body != null) {
                                // The server's root_post_id takes precedence over the locally
                                // computed rootId when the server returns it.
                                onSharesUpdated(body.root_post_id ?: rootId, body.shares_count)
                                Toast.makeText(activity, activity.getString(R.string.share_ok), Toast.LENGTH_SHORT).show()
                                onRepostCreated()
                            } else Toast.makeText(activity, activity.getString(R.string.share_fail), Toast.LENGTH_SHORT).show()
                        }

                        override fun onFailure(call: Call<SharePostResponse>, t: Throwable) {
                            Toast.makeText(activity, activity.getString(R.string.common_conn_err_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                        }
                    })
            }
            .setNegativeButton(activity.getString(R.string.common_cancel), null)
            .show()
    }

    /**
     * Either copies only the link or opens the system share sheet with a text preview, then
     * records the share on the server.
     */
    private fun performExternalShare(
        activity: Activity,
        currentUserId: Int,
        post: Post,
        rootId: Int,
        isCopyOnly: Boolean,
        onSharesUpdated: (rootPostId: Int, sharesCount: Int) -> Unit
    ) {
        val uid = if (currentUserId > 0) currentUserId else 0
        val shareUrl = "https://posts.example/post/$rootId"
        // Preview fields come from the embedded original when the post is a repost, and fall back
        // to the post's own fields otherwise.
        val origContent = (post.shared_post?.content ?: post.content).trim()
        val origUser = post.shared_post?.username ?: post.username
        val origVideoUrl = post.shared_post?.video_url ?: post.video_url
        val origImageUrl = post.shared_post?.image_url ?: post.image_url
        // Video takes priority over image when choosing the media label.
        val mediaLabel = when {
            !origVideoUrl.isNullOrEmpty() -> activity.getString(R.string.share_media_video)
            !origImageUrl.isNullOrEmpty() -> activity.getString(R.string.share_media_photo)
            else -> activity.getString(R.string.share_media_post)
        }
        val shareText = buildString {
            // Content longer than 140 characters is cut to 140 and gets "..." appended, so 200
            // characters yield 143. Empty content is replaced by a line naming the media kind and
            // the author.
            append(if (origContent.isNotEmpty()) origContent.take(140) + (if (origContent.length > 140) "..." else "") else activity.getString(R.string.share_from_user, mediaLabel, origUser))
            append("\n\n")
            append(activity.getString(R.string.share_ad_line))
            append("\n")
            append(shareUrl)
        }
        // Copy mode puts only the link on the clipboard, not the preview text.
        if (isCopyOnly) {
            (activity.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.share_clip_label), shareUrl))
            Toast.makeText(activity, activity.getString(R.string.share_link_copied), Toast.LENGTH_SHORT).show()
        } else {
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_subject_fmt, mediaLabel))
                putExtra(Intent.EXTRA_TEXT, shareText)
                type = "text/plain"
            }
            // Wrapping the intent in a chooser makes the system ask for a target app each time.
            activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share_chooser_title)))
        }
        // The share is recorded as soon as the clipboard write or chooser launch returns, whatever
        // the user then picks. The type sent is "copy" or "external".
        RetrofitClient.getInstance().sharePost(post.id, SharePostRequest(uid, if (isCopyOnly) "copy" else "external"))
            .enqueue(object : Callback<SharePostResponse> {
                override fun onResponse(call: Call<SharePostResponse>, response: Response<SharePostResponse>) {
                    val body = response.body()
                    if (response.isSuccessful && body != null) onSharesUpdated(body.root_post_id ?: rootId, body.shares_count)
                }
                // Failures are ignored, so the displayed counts simply stay as they were.
                override fun onFailure(call: Call<SharePostResponse>, t: Throwable) = Unit
            })
    }
}
