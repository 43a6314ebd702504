/*
 * Shows the details of one notification, lets the user jump to the item it refers to, and lets
 * them delete it. onCreate copies the stored user id and the Intent extras into fields and fills
 * the header views. It then asks getDestination for a button label and launch action; story
 * notifications instead go through openStoryDestination, which fetches the story before opening
 * the viewer. Admin messages load their text and reply thread from the server, and sendAdminReply
 * posts a reply and reloads that thread. Every server call is an asynchronous Retrofit callback
 * that updates views or shows a toast.
 */
package com.alvitra.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.google.android.material.button.MaterialButton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationDetailsActivity : SelaBaseActivity() {

    private var notifType = ""
    /**
     * Every id uses -1 for "not supplied". Most checks compare against -1, but adminMsgId and
     * storyId must be greater than 0, so a 0 there also counts as absent.
     */
    private var notifId = -1
    private var currentUserId = -1
    private var postId = -1
    private var commentId = -1
    private var conversationId = -1
    private var actorId = -1
    private var adminMsgId = -1
    private var storyId = -1

    private lateinit var tvType: TextView
    private lateinit var tvActor: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvMessage: TextView

    private lateinit var layoutAdminSection: LinearLayout
    private lateinit var tvAdminReplies: TextView
    private lateinit var layoutAdminReplyBox: LinearLayout
    private lateinit var etAdminReply: EditText
    private lateinit var btnSendAdminReply: MaterialButton
    private lateinit var tvAdminReplyClosed: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any RetrofitClient.getInstance() call, so every request made by this screen
        // goes through a client initialised with the application context.
        RetrofitClient.init(applicationContext)
        setContentView(R.layout.activity_notification_details)

        val prefs = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
        // Stays -1 when no user id is stored, and that -1 is still sent with the admin, story and
        // delete requests below.
        currentUserId = prefs.getInt("USER_ID", -1)

        notifId = intent.getIntExtra("NOTIF_ID", -1)
        postId = intent.getIntExtra("NOTIF_POST_ID", -1)
        commentId = intent.getIntExtra("NOTIF_COMMENT_ID", -1)
        conversationId = intent.getIntExtra("NOTIF_CONVERSATION_ID", -1)
        actorId = intent.getIntExtra("NOTIF_ACTOR_ID", -1)
        adminMsgId = intent.getIntExtra("NOTIF_ADMIN_MSG_ID", -1)
        storyId = intent.getIntExtra("NOTIF_STORY_ID", -1)
        // A missing type becomes an empty string. translateType then shows the default label, and
        // getDestination returns no action, which hides the go-to button.
        notifType = intent.getStringExtra("NOTIF_TYPE") ?: ""
        val message = intent.getStringExtra("NOTIF_MESSAGE") ?: ""
        val time = intent.getStringExtra("NOTIF_TIME") ?: ""
        val actor = intent.getStringExtra("NOTIF_ACTOR") ?: ""

        findViewById<Toolbar>(R.id.toolbarNotifDetails).setNavigationOnClickListener { finish() }

        tvType = findViewById(R.id.tvDetailsType)
        tvActor = findViewById(R.id.tvDetailsActor)
        tvTime = findViewById(R.id.tvDetailsTime)
        tvMessage = findViewById(R.id.tvDetailsMessage)
        layoutAdminSection = findViewById(R.id.layoutAdminMsgSection)
        tvAdminReplies = findViewById(R.id.tvAdminReplies)
        layoutAdminReplyBox = findViewById(R.id.layoutAdminReplyBox)
        etAdminReply = findViewById(R.id.etAdminReply)
        btnSendAdminReply = findViewById(R.id.btnSendAdminReply)
        tvAdminReplyClosed = findViewById(R.id.tvAdminReplyClosed)

        tvType.text = translateType(notifType)
        // With no actor name the line is left blank rather than showing the "from" format with an
        // empty name.
        tvActor.text = if (actor.isNotEmpty()) getString(R.string.common_from_fmt, actor) else ""
        tvTime.text = TimeFormatter.formatRelativeTime(time)
        tvMessage.text = message

        // زر الانتقال إلى العنصر المصدر أو المحادثة

        val btnGoTo = findViewById<MaterialButton>(R.id.btnGoTo)
        // goText is empty exactly when goAction is null. Only the action decides whether the
        // button is shown.
        val (goText, goAction) = getDestination()

        if (goAction != null) {
            btnGoTo.visibility = View.VISIBLE
            btnGoTo.text = goText
            btnGoTo.setOnClickListener {
                // Story notifications do not use goAction, because the story must be fetched
                // first. The button is disabled so repeated taps cannot start parallel requests,
                // and openStoryDestination re-enables it when the request ends. This activity
                // finishes only if the viewer actually opened; other types finish right after
                // launching.
                if (notifType == "story_like" || notifType == "story_comment") {
                    btnGoTo.isEnabled = false
                    openStoryDestination(btnGoTo)
                } else {
                    goAction()
                    finish()
                }
            }
        } else {
            btnGoTo.visibility = View.GONE
        }

        findViewById<MaterialButton>(R.id.btnDeleteNotification).setOnClickListener { deleteNotification() }

        // =====================================================
        // وضعية تفاصيل إشعار رسالة إداري سيلا + الردود
        // =====================================================
        if (notifType == "admin_message" && adminMsgId > 0) {
            // Overrides the actor line set above, since admin messages always come from the admin,
            // whatever actor name was passed in.
            tvActor.text = getString(R.string.notif_from_admin)
            layoutAdminSection.visibility = View.VISIBLE
            // Until the request returns, the screen shows the message and type passed in the
            // Intent. The reply box and closed notice stay in whatever state the layout defines.
            loadAdminMessageDetail()

            btnSendAdminReply.setOnClickListener {
                sendAdminReply()
            }
        } else {
            // =====================================================
            // الجلب الديناميكي لنص إشعار (تعليق، أو إعجاب)
            // =====================================================


            if (commentId != -1 && (notifType == "comment" || notifType == "like")) {
                // Runs only for comment or like notifications that carry a comment id. On success
                // the passed-in message is replaced by the fetched comment's author and text; on
                // failure or an unsuccessful response, the original text stays.
                RetrofitClient.getInstance().getCommentDetails(commentId).enqueue(object : Callback<SingleCommentResponse> {
                    override fun onResponse(call: Call<SingleCommentResponse>, response: Response<SingleCommentResponse>) {
                        if (response.isSuccessful && response.body() != null) {
                            val c = response.body()!!.comment
                            tvMessage.text = "💬 ${c.username}: ${c.content}"
                        }
                    }
                    override fun onFailure(call: Call<SingleCommentResponse>, t: Throwable) {}
                })
            }
        }
    }

    // =====================================================
    // جلب تفاصيل رسالة الإداري من السيرفر الخلفي
    // =====================================================
    private fun loadAdminMessageDetail() {
        // Used both on open and after each successful reply. Each call rebuilds the title, body,
        // reply list and reply-box state from the response, so calling it twice simply redraws the
        // same screen.
        RetrofitClient.getInstance().getAdminMessageDetail(adminMsgId, currentUserId)
            .enqueue(object : Callback<AdminMessageDetailResponse> {
                override fun onResponse(call: Call<AdminMessageDetailResponse>, response: Response<AdminMessageDetailResponse>) {
                    if (response.isSuccessful && response.body() != null) {
                        val res = response.body()!!
                        val detail = res.message

                        tvType.text = "📩 ${detail.title}"
                        tvMessage.text = detail.body

                        if (res.replies.isNotEmpty()) {
                            // For example, replies [admin "hi", user with null sender_name "ok"]
                            // give the header, then "\n• <admin label>: hi" and "\n• <you label>:
                            // ok". trim() removes any whitespace at either end.
                            val repliesHistory = StringBuilder(getString(R.string.notif_replies_hdr))
                            for (r in res.replies) {
                                val who = if (r.sender_type == "admin") {
                                    getString(R.string.notif_admin_label)
                                } else {
                                    // A non-admin reply with no sender name is shown with the
                                    // "you" label.
                                    r.sender_name ?: getString(R.string.notif_you_label)
                                }
                                repliesHistory.append("\n• $who: ${r.body}")
                            }
                            tvAdminReplies.text = repliesHistory.toString().trim()
                            tvAdminReplies.visibility = View.VISIBLE
                        } else {
                            tvAdminReplies.visibility = View.GONE
                        }

                        // Exactly one of the reply box and the "replies closed" notice is visible,
                        // depending on allow_reply.
                        if (detail.allow_reply) {
                            layoutAdminReplyBox.visibility = View.VISIBLE
                            tvAdminReplyClosed.visibility = View.GONE
                        } else {
                            layoutAdminReplyBox.visibility = View.GONE
                            tvAdminReplyClosed.visibility = View.VISIBLE
                        }
                    }
                }
                override fun onFailure(call: Call<AdminMessageDetailResponse>, t: Throwable) {}
            })
    }

    // =====================================================
    // إرسال الرد الشخصي على الإداري مباشرة من التفاصيل
    // =====================================================
    private fun sendAdminReply() {
        // Trimmed before the check, so a reply of only spaces is rejected with a toast and no
        // request is sent.
        val bodyText = etAdminReply.text.toString().trim()
        if (bodyText.isEmpty()) {
            Toast.makeText(this, getString(R.string.notif_write_reply_first), Toast.LENGTH_SHORT).show()
            return
        }

        // Disabled until the request finishes, so the same reply cannot be sent twice. Both
        // callbacks re-enable it.
        btnSendAdminReply.isEnabled = false

        val req = AdminMessageReplyRequest(currentUserId, bodyText)
        RetrofitClient.getInstance().replyAdminMessage(adminMsgId, req).enqueue(object : Callback<AdminMessageReplyResponse> {
            override fun onResponse(call: Call<AdminMessageReplyResponse>, response: Response<AdminMessageReplyResponse>) {
                btnSendAdminReply.isEnabled = true
                if (response.isSuccessful) {
                    etAdminReply.text.clear()
                    Toast.makeText(
                        this@NotificationDetailsActivity,
                        getString(R.string.notif_reply_admin_ok),
                        Toast.LENGTH_SHORT
                    ).show()
                    // Reloads the whole thread so the reply just sent appears in the list.
                    loadAdminMessageDetail() // إعادة تحديث قائمة الردود
                } else {
                    Toast.makeText(
                        this@NotificationDetailsActivity,
                        getString(R.string.notif_reply_admin_fail),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            override fun onFailure(call: Call<AdminMessageReplyResponse>, t: Throwable) {
                btnSendAdminReply.isEnabled = true
                Toast.makeText(
                    this@NotificationDetailsActivity,
                    getString(R.string.common_error_msg, t.message ?: ""),
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    /**
     * Returns a button label and an action to run on tap, or an empty label and null when there is
     * nowhere to go. The lambdas read the fields when they run, not when they are created.
     * "message", "chat_request" and "chat_respond" all open the same chat screen. "transfer"
     * always gets an action because it needs no id.
     */
    private fun getDestination(): Pair<String, (() -> Unit)?> {
        return when (notifType) {
            "message" -> {
                if (conversationId != -1) {
                    getString(R.string.notif_dest_chat) to {
                        val intent = Intent(this, ChatActivity::class.java)
                        intent.putExtra("CONV_ID", conversationId)
                        if (actorId != -1) intent.putExtra("OTHER_ID", actorId)
                        startActivity(intent)
                    }
                } else "" to null
            }
            "like" -> {
                if (postId != -1) {
                    getString(R.string.notif_dest_post) to {
                        val intent = Intent(this, PostDetailsActivity::class.java)
                        intent.putExtra("POST_ID", postId)
                        // The notification carries no owner id, so -1 is passed as the owner.
                        intent.putExtra("POST_OWNER_ID", -1)
                        startActivity(intent)
                    }
                } else "" to null
            }
            "comment" -> {
                if (postId != -1) {
                    getString(R.string.notif_dest_post) to {
                        val intent = Intent(this, PostDetailsActivity::class.java)
                        intent.putExtra("POST_ID", postId)
                        intent.putExtra("POST_OWNER_ID", -1)
                        // commentId is passed even when it is -1, because only postId is checked
                        // for this type.
                        intent.putExtra("SCROLL_TO_COMMENT_ID", commentId)
                        startActivity(intent)
                    }
                } else "" to null
            }
            "follow" -> {
                if (actorId != -1) {
                    getString(R.string.notif_dest_follower) to {
                        startActivity(Intent(this, UserProfileActivity::class.java).putExtra("USER_ID", actorId))
                    }
                } else "" to null
            }
            "support" -> {
                if (actorId != -1) {
                    getString(R.string.notif_dest_profile) to {
                        startActivity(Intent(this, UserProfileActivity::class.java).putExtra("USER_ID", actorId))
                    }
                } else "" to null
            }
            "transfer" -> {
                getString(R.string.notif_dest_wallet) to {
                    startActivity(Intent(this, WalletActivity::class.java))
                }
            }
            "chat_request", "chat_respond" -> {
                if (conversationId != -1) {
                    getString(R.string.notif_dest_chat) to {
                        val intent = Intent(this, ChatActivity::class.java)
                        intent.putExtra("CONV_ID", conversationId)
                        if (actorId != -1) intent.putExtra("OTHER_ID", actorId)
                        startActivity(intent)
                    }
                } else "" to null
            }
            "story_like" -> {
                if (storyId > 0) {
                    // onCreate handles story clicks itself and never calls this lambda. It exists
                    // so the action is non-null, which makes the button visible. With a null
                    // button, nothing is re-enabled here.
                    getString(R.string.notif_dest_story_likes) to { openStoryDestination(null) }
                } else "" to null
            }
            "story_comment" -> {
                if (storyId > 0) {
                    getString(R.string.notif_dest_story_cmts) to { openStoryDestination(null) }
                } else "" to null
            }
            else -> "" to null
        }
    }

    private fun openStoryDestination(triggerBtn: MaterialButton?) {
        // Guards direct calls; getDestination only offers a story action when storyId > 0.
        if (storyId <= 0) return

        RetrofitClient.getInstance().getStoryById(storyId, currentUserId).enqueue(object : Callback<StorySingleResponse> {
            override fun onResponse(call: Call<StorySingleResponse>, response: Response<StorySingleResponse>) {
                triggerBtn?.isEnabled = true
                val g = response.body()?.group
                // Opens the viewer only if the response succeeded, has a group, and that group has
                // at least one story. Any other case keeps this screen open and shows a "story
                // missing" toast.
                if (response.isSuccessful && g != null && g.stories.isNotEmpty()) {
                    // Replaces the shared session groups with just this one group, so GROUP_INDEX
                    // 0 and STORY_INDEX 0 below point to its first story.
                    StorySessionStore.groups = mutableListOf(g)
                    // "story_like" asks the viewer to open the likes sheet and "story_comment" the
                    // comments sheet. Any other type gives an empty string, and then no
                    // AUTO_OPEN_SHEET extra is added.
                    val action = when (notifType) {
                        "story_like" -> "likes"
                        "story_comment" -> "comments"
                        else -> ""
                    }
                    startActivity(
                        Intent(this@NotificationDetailsActivity, StoryViewerActivity::class.java).apply {
                            putExtra("GROUP_INDEX", 0)
                            putExtra("STORY_INDEX", 0)
                            if (action.isNotEmpty()) putExtra("AUTO_OPEN_SHEET", action)
                        }
                    )
                    // Finishes only after the viewer has been launched. On every failure path this
                    // screen stays open with the button usable again.
                    finish()
                } else {
                    Toast.makeText(this@NotificationDetailsActivity, getString(R.string.notif_story_missing), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<StorySingleResponse>, t: Throwable) {
                triggerBtn?.isEnabled = true
                Toast.makeText(this@NotificationDetailsActivity, getString(R.string.notif_conn_fail), Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun deleteNotification() {
        // Without a notification id, no request is made and the tap does nothing.
        if (notifId == -1) return
        RetrofitClient.getInstance().deleteNotification(notifId, currentUserId).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                // Only a successful response shows the toast and closes the screen. An
                // unsuccessful response or a network failure leaves the screen open with no
                // message.
                if (response.isSuccessful) {
                    Toast.makeText(this@NotificationDetailsActivity, getString(R.string.notif_deleted_ok), Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {}
        })
    }

    /**
     * Maps each known type key to its label resource. Any other value, including the empty string
     * used when the type extra is missing, gets the default label.
     */
    private fun translateType(type: String): String {
        return when (type) {
            "message" -> getString(R.string.notif_type_msg)
            "like" -> getString(R.string.notif_type_like)
            "comment" -> getString(R.string.notif_type_cmt)
            "follow" -> getString(R.string.notif_type_follow)
            "support" -> getString(R.string.notif_type_support)
            "transfer" -> getString(R.string.notif_type_transfer)
            "chat_request" -> getString(R.string.notif_type_chat_req)
            "chat_respond" -> getString(R.string.notif_type_chat_resp)
            "story_like" -> getString(R.string.notif_type_story_like)
            "story_comment" -> getString(R.string.notif_type_story_cmt)
            "admin_message" -> getString(R.string.notif_type_admin_msg)
            else -> getString(R.string.notif_type_default)
        }
    }
}
