package com.alvitra.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import de.hdodenhof.circleimageview.CircleImageView
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * One-to-one chat (extras CONV_ID, optional OTHER_ID).
 *
 * Socket events read here, besides new_message {conversation_id, message?}:
 *  typing / recording {conversation_id, from_user_id, active}, messages_read {conversation_id},
 *  message_edited {conversation_id, message}, message_deleted {conversation_id, message_id, for_everyone},
 *  message_reaction {conversation_id, message_id, reactions}, new_notification of notif_type
 *  chat_request / chat_respond (the request was answered: status is read again).
 *
 * Voice notes: tap the mic for a fixed recording bar, or hold it and release to send; dragging
 * onto the send button deletes the recording.
 */
class ChatActivity : SelaBaseActivity(), SelaWebSocketManager.EventListener {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var imgOtherAvatar: CircleImageView
    private lateinit var tvOtherName: TextView
    private lateinit var tvOtherStatus: TextView
    private lateinit var layoutPending: LinearLayout
    private lateinit var tvPendingStatus: TextView
    private lateinit var btnAcceptChat: MaterialButton
    private lateinit var btnRejectChat: MaterialButton
    private lateinit var recycler: RecyclerView
    private lateinit var layoutEmojiBar: LinearLayout
    private lateinit var layoutReplyBar: LinearLayout
    private lateinit var tvReplyContent: TextView
    private lateinit var layoutHoldRecHint: LinearLayout
    private lateinit var tvHoldRecHint: TextView
    private lateinit var layoutRecordingBar: LinearLayout
    private lateinit var tvRecordingTimer: TextView
    private lateinit var layoutInput: LinearLayout
    private lateinit var layoutLeftActions: LinearLayout
    private lateinit var btnPickImage: ImageButton
    private lateinit var btnRecordAudio: ImageButton
    private lateinit var etMessage: EditText
    private lateinit var btnSend: MaterialButton

    private var convId = -1
    private var otherId = -1
    private var currentUserId = -1
    private var otherName: String? = null
    private var otherAvatar: String? = null
    private var myAvatar: String? = null
    private var conversation: ChatConversation? = null
    /** What the other user allows in this chat; null (all allowed) until loaded. */
    private var peerPerms: ChatPermissionsResponse? = null

    private val messages = mutableListOf<ChatMessage>()
    private lateinit var adapter: ChatMessagesAdapter
    private val gson = Gson()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var isResumedScreen = false

    private var replyTo: ChatMessage? = null
    private var emojiBarTarget: ChatMessage? = null

    // Typing indicator (sent and received)
    private var lastTypingSentAt = 0L
    private var isTypingSent = false
    private var isOtherTyping = false
    private var isOtherRecording = false
    private val stopTypingRunnable = Runnable { stopTyping() }
    private val otherTypingTimeout = Runnable { isOtherTyping = false; updateHeaderStatus() }

    // Media
    private var cameraPhotoUri: Uri? = null
    private var cameraVideoFile: File? = null
    private var pendingCameraAction: (() -> Unit)? = null
    private var pendingCameraDeniedMsg = R.string.chat_perm_camera

    // Voice recording (tap = fixed bar, hold = release to send)
    private var mediaRecorder: MediaRecorder? = null
    private var audioOutputFile: File? = null
    private var isRecording = false
    private var isHoldRecordingMode = false
    private var isHoldCancelZone = false
    private var recordStartTimeMs = 0L
    private var dualMicHelper: DualMicRecordHelper? = null

    private val recordTimerRunnable = object : Runnable {
        override fun run() {
            if (!isRecording) return
            val t = elapsedRecordText()
            if (isHoldRecordingMode) updateHoldHintUi(t) else tvRecordingTimer.text = getString(R.string.chat_rec_voice_fmt, t)
            mainHandler.postDelayed(this, 450)
        }
    }

    private val pickImageLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? -> uri?.let { uploadAndSendImage(it) } }
    private val takePhotoLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { ok: Boolean ->
            if (ok) cameraPhotoUri?.let { uploadAndSendImage(it) }
        }
    private val pickVideoLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? -> uri?.let { uploadVideoFromUri(it) } }
    private val captureVideoLauncher =
        registerForActivityResult(ActivityResultContracts.CaptureVideo()) { ok: Boolean ->
            val f = cameraVideoFile
            cameraVideoFile = null
            if (ok && f != null && f.length() > 0) uploadVideoFile(f) else f?.delete()
        }
    private val requestCameraPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) pendingCameraAction?.invoke()
            else Toast.makeText(this, getString(pendingCameraDeniedMsg), Toast.LENGTH_SHORT).show()
            pendingCameraAction = null
        }
    private val requestMicPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) Toast.makeText(this, getString(R.string.chat_perm_mic), Toast.LENGTH_SHORT).show()
        }

    // ─── Lifecycle ────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RetrofitClient.init(applicationContext)
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setContentView(R.layout.activity_chat)

        val prefs = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
        currentUserId = prefs.getInt("USER_ID", -1)
        myAvatar = prefs.getString("PROFILE_IMAGE_URL", null)
        convId = intent.getIntExtra("CONV_ID", -1)
        otherId = intent.getIntExtra("OTHER_ID", -1)
        if (currentUserId <= 0) { finish(); return }
        if (convId <= 0) {
            Toast.makeText(this, getString(R.string.chat_start_fail), Toast.LENGTH_SHORT).show()
            finish(); return
        }

        toolbar = findViewById(R.id.toolbarChat)
        imgOtherAvatar = findViewById(R.id.imgChatOtherAvatar)
        tvOtherName = findViewById(R.id.tvChatOtherName)
        tvOtherStatus = findViewById(R.id.tvChatOtherStatus)
        layoutPending = findViewById(R.id.layoutPending)
        tvPendingStatus = findViewById(R.id.tvPendingStatus)
        btnAcceptChat = findViewById(R.id.btnAcceptChat)
        btnRejectChat = findViewById(R.id.btnRejectChat)
        recycler = findViewById(R.id.recyclerMessages)
        layoutEmojiBar = findViewById(R.id.layoutEmojiBar)
        layoutReplyBar = findViewById(R.id.layoutReplyBar)
        tvReplyContent = findViewById(R.id.tvReplyContent)
        layoutHoldRecHint = findViewById(R.id.layoutHoldRecHint)
        tvHoldRecHint = findViewById(R.id.tvHoldRecHint)
        layoutRecordingBar = findViewById(R.id.layoutRecordingBar)
        tvRecordingTimer = findViewById(R.id.tvRecordingTimer)
        layoutInput = findViewById(R.id.layoutInput)
        layoutLeftActions = findViewById(R.id.layoutLeftActions)
        btnPickImage = findViewById(R.id.btnPickImage)
        btnRecordAudio = findViewById(R.id.btnRecordAudio)
        etMessage = findViewById(R.id.etMessage)
        btnSend = findViewById(R.id.btnSendMessage)

        toolbar.setNavigationOnClickListener { finish() }
        toolbar.inflateMenu(R.menu.chat_menu)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_voice_call -> { startCall(false); true }
                R.id.action_video_call -> { startCall(true); true }
                R.id.action_chat_permissions -> { showPermissionsDialog(); true }
                R.id.action_block_chat -> { toggleBlock(); true }
                R.id.action_delete_chat -> { confirmDeleteConversation(); true }
                else -> false
            }
        }
        findViewById<View>(R.id.layoutChatHeaderUser).setOnClickListener {
            if (otherId > 0) startActivity(Intent(this, UserProfileActivity::class.java).putExtra("USER_ID", otherId))
        }

        recycler.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        adapter = ChatMessagesAdapter(
            messages, currentUserId,
            myAvatarUrlProvider = { myAvatar },
            otherAvatarUrlProvider = { otherAvatar },
            onLongClick = { msg -> showMessageOptions(msg) },
            onBubbleClick = { msg, _ -> toggleEmojiBar(msg) },
            onReactionChipClick = { msg, emoji -> reactToMessage(msg, emoji) }
        )
        recycler.adapter = adapter

        btnSend.setOnClickListener { sendTextMessage() }
        btnPickImage.setOnClickListener { showMediaPicker() }
        btnAcceptChat.setOnClickListener { respondToRequest(true) }
        btnRejectChat.setOnClickListener { respondToRequest(false) }
        findViewById<View>(R.id.btnCancelReply).setOnClickListener { cancelReply() }
        findViewById<View>(R.id.btnCancelRecord).setOnClickListener { cancelVoiceRecording() }
        findViewById<View>(R.id.btnSendRecord).setOnClickListener { stopAndSendVoiceRecording() }
        tvRecordingTimer.text = getString(R.string.chat_rec_timer_init)

        etMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { onInputChanged(s?.toString().orEmpty()) }
        })

        dualMicHelper = DualMicRecordHelper(
            micButton = btnRecordAudio,
            sendTargetView = btnSend,
            isRecordingActive = { isRecording },
            hasAudioPermission = { ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED },
            onPermissionMissing = { requestMicPermLauncher.launch(Manifest.permission.RECORD_AUDIO) },
            onTapSticky = { if (peerPerms?.allow_voice_msg != false) startVoiceRecording(false) },
            onHoldStart = { peerPerms?.allow_voice_msg != false && startVoiceRecording(true) },
            onCancelZoneChanged = { inCancel ->
                isHoldCancelZone = inCancel
                updateHoldHintUi(elapsedRecordText())
                setSendBtnCancelHighlight(inCancel)
            },
            onHoldEnd = { cancelled ->
                setSendBtnCancelHighlight(false)
                if (cancelled) {
                    cancelVoiceRecording()
                    Toast.makeText(this, getString(R.string.chat_voice_deleted), Toast.LENGTH_SHORT).show()
                } else stopAndSendVoiceRecording()
            }
        ).also { it.attach() }

        // The last fetched page is shown at once; the server copy replaces it in onResume.
        loadCachedMessages()
        loadStatus()
        if (otherId > 0) loadPeerPermissions()
        SelaWebSocketManager.connect(currentUserId)
        SelaWebSocketManager.addListener(this)
    }

    override fun onResume() {
        super.onResume()
        if (currentUserId <= 0 || convId <= 0) return
        isResumedScreen = true
        // SelaApp and NotificationWorker keep quiet about messages of the open conversation.
        NotificationHelper.activeConversationId = convId
        SelaWebSocketManager.connect(currentUserId)
        loadMessages()
    }

    override fun onPause() {
        super.onPause()
        isResumedScreen = false
        if (NotificationHelper.activeConversationId == convId) NotificationHelper.activeConversationId = -1
        if (::adapter.isInitialized) adapter.stopAudio()
        if (::etMessage.isInitialized) stopTyping()
    }

    override fun onDestroy() {
        SelaWebSocketManager.removeListener(this)
        mainHandler.removeCallbacksAndMessages(null)
        dualMicHelper?.detach()
        if (::adapter.isInitialized) adapter.stopAudio()
        if (::layoutInput.isInitialized) cancelVoiceRecording()
        super.onDestroy()
    }

    // ─── Conversation state ───────────────────────────────────────────────

    private fun loadStatus() {
        RetrofitClient.instance.getChatStatus(convId, currentUserId).enqueue(object : Callback<ChatStatusResponse> {
            override fun onResponse(call: Call<ChatStatusResponse>, response: Response<ChatStatusResponse>) {
                if (isFinishing || isDestroyed) return
                val conv = response.body()?.conversation ?: return
                conversation = conv
                val hadOther = otherId > 0
                if (conv.other_id > 0) otherId = conv.other_id
                otherName = conv.other_name
                otherAvatar = conv.other_profile_image
                bindHeader()
                applyConversationUi()
                if (!hadOther && otherId > 0) loadPeerPermissions()
            }
            override fun onFailure(call: Call<ChatStatusResponse>, t: Throwable) {}
        })
    }

    private fun bindHeader() {
        tvOtherName.text = otherName?.takeIf { it.isNotBlank() } ?: getString(R.string.common_default_user)
        val url = otherAvatar?.takeIf { it.isNotBlank() }?.let { OfflineStore.resolveUrl(it) }
        if (url != null) {
            Glide.with(this).load(url).diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(android.R.drawable.ic_menu_myplaces).error(android.R.drawable.ic_menu_myplaces)
                .into(imgOtherAvatar)
        } else imgOtherAvatar.setImageResource(android.R.drawable.ic_menu_myplaces)
        adapter.notifyDataSetChanged()
    }

    private fun updateHeaderStatus() {
        val status = conversation?.status
        val text = when {
            isOtherRecording -> getString(R.string.chat_recording_now)
            isOtherTyping -> getString(R.string.chat_typing_now)
            status == "pending" -> getString(R.string.chat_req_pending_status)
            status == "rejected" -> getString(R.string.chat_req_rejected_status)
            else -> ""
        }
        tvOtherStatus.text = text
        tvOtherStatus.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * pending: the receiver gets Accept / Decline and no input; the requester may write.
     * rejected or blocked: read-only. accepted: normal chat.
     */
    private fun applyConversationUi() {
        val conv = conversation
        val status = conv?.status ?: "accepted"
        val requestedByMe = conv?.requested_by == currentUserId
        var canWrite = true
        when (status) {
            "pending" -> {
                layoutPending.visibility = View.VISIBLE
                if (requestedByMe) {
                    tvPendingStatus.text = getString(R.string.chat_req_pending_banner)
                    btnAcceptChat.visibility = View.GONE
                    btnRejectChat.visibility = View.GONE
                } else {
                    tvPendingStatus.text = getString(R.string.chat_req_wants_talk)
                    btnAcceptChat.visibility = View.VISIBLE
                    btnRejectChat.visibility = View.VISIBLE
                    canWrite = false
                }
            }
            "rejected", "blocked" -> {
                layoutPending.visibility = View.VISIBLE
                tvPendingStatus.text = getString(if (status == "rejected") R.string.chat_req_rejected_status else R.string.chatlist_paused)
                btnAcceptChat.visibility = View.GONE
                btnRejectChat.visibility = View.GONE
                canWrite = false
            }
            else -> layoutPending.visibility = View.GONE
        }
        if (!canWrite && isRecording) cancelVoiceRecording()
        if (!isRecording || isHoldRecordingMode) layoutInput.visibility = if (canWrite) View.VISIBLE else View.GONE
        toolbar.menu.findItem(R.id.action_block_chat)?.title =
            getString(if (status == "blocked") R.string.blocked_unblock_btn else R.string.up_menu_block_chat)
        applyPeerPermsUi()
        updateHeaderStatus()
    }

    private fun applyPeerPermsUi() {
        val p = peerPerms
        toolbar.menu.findItem(R.id.action_voice_call)?.isVisible = p?.allow_voice_call != false
        toolbar.menu.findItem(R.id.action_video_call)?.isVisible = p?.allow_video_call != false
        btnRecordAudio.visibility = if (p?.allow_voice_msg != false) View.VISIBLE else View.GONE
        if (p?.allow_voice_msg == false && isRecording) cancelVoiceRecording()
    }

    private fun loadPeerPermissions() {
        RetrofitClient.instance.getChatPermissions(convId, otherId).enqueue(object : Callback<ChatPermissionsResponse> {
            override fun onResponse(call: Call<ChatPermissionsResponse>, response: Response<ChatPermissionsResponse>) {
                response.body()?.let { peerPerms = it; applyPeerPermsUi() }
            }
            override fun onFailure(call: Call<ChatPermissionsResponse>, t: Throwable) {}
        })
    }

    private fun respondToRequest(accept: Boolean) {
        RetrofitClient.instance.respondChat(convId, currentUserId, accept).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                if (response.isSuccessful) {
                    conversation = conversation?.copy(status = if (accept) "accepted" else "rejected")
                    applyConversationUi()
                    loadStatus()
                } else {
                    Toast.makeText(this@ChatActivity, getString(R.string.common_action_failed_code, response.code()), Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                Toast.makeText(this@ChatActivity, getString(R.string.common_conn_err_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        })
    }

    // ─── Messages ─────────────────────────────────────────────────────────

    private fun cacheKey() = "chat_cache_$convId"

    private fun loadCachedMessages() {
        val json = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE).getString(cacheKey(), null) ?: return
        val cached = try { gson.fromJson<List<ChatMessage>>(json, CachedChatMessagesType().type) } catch (_: Exception) { null } ?: return
        messages.clear(); messages.addAll(cached)
        adapter.notifyDataSetChanged()
        if (messages.isNotEmpty()) recycler.scrollToPosition(messages.size - 1)
    }

    private fun saveCache() {
        getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE).edit()
            .putString(cacheKey(), gson.toJson(messages.takeLast(50))).apply()
    }

    private fun loadMessages() {
        RetrofitClient.instance.getChatMessages(convId, currentUserId).enqueue(object : Callback<ChatMessagesResponse> {
            override fun onResponse(call: Call<ChatMessagesResponse>, response: Response<ChatMessagesResponse>) {
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    val atBottom = !recycler.canScrollVertically(1)
                    messages.clear(); messages.addAll(body.messages)
                    adapter.notifyDataSetChanged()
                    if (messages.isNotEmpty() && atBottom) recycler.scrollToPosition(messages.size - 1)
                    saveCache()
                    if (isResumedScreen) SelaWebSocketManager.sendMarkRead(convId)
                } else if (!OfflineStore.isServerUnavailableCode(response.code())) {
                    Toast.makeText(this@ChatActivity, getString(R.string.common_err_code, response.code()), Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<ChatMessagesResponse>, t: Throwable) {
                // Offline: the cached page stays on screen.
                if (!OfflineStore.isNetworkOrServerDown(t)) {
                    Toast.makeText(this@ChatActivity, getString(R.string.common_conn_err_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /** Adds a message or replaces the one with the same id. */
    private fun upsertMessage(m: ChatMessage) {
        val ix = messages.indexOfFirst { it.id == m.id }
        if (ix >= 0) {
            messages[ix] = m; adapter.notifyItemChanged(ix)
        } else {
            messages.add(m); adapter.notifyItemInserted(messages.size - 1)
            recycler.scrollToPosition(messages.size - 1)
        }
        saveCache()
    }

    private fun replaceMessage(id: Int, change: (ChatMessage) -> ChatMessage) {
        val ix = messages.indexOfFirst { it.id == id }
        if (ix < 0) return
        messages[ix] = change(messages[ix]); adapter.notifyItemChanged(ix)
        saveCache()
    }

    private fun removeMessage(id: Int) {
        val ix = messages.indexOfFirst { it.id == id }
        if (ix < 0) return
        messages.removeAt(ix); adapter.notifyItemRemoved(ix)
        saveCache()
    }

    private fun deletedCopy(m: ChatMessage) =
        m.copy(is_deleted = true, content = "", image_url = null, video_url = null, audio_url = null, reactions = emptyList())

    // ─── Sending ──────────────────────────────────────────────────────────

    private fun sendTextMessage() {
        val txt = etMessage.text.toString().trim()
        if (txt.isEmpty()) return
        etMessage.text.clear()
        stopTyping()
        sendRequest(SendChatMessageRequest(conversation_id = convId, sender_id = currentUserId, content = txt, reply_to_id = replyTo?.id))
    }

    /** Sends an uploaded photo, video or voice note (called by the upload callbacks). */
    fun sendMediaMessage(type: String, imageUrl: String?, videoUrl: String?, audioUrl: String?, durationSec: Int) {
        sendRequest(SendChatMessageRequest(
            conversation_id = convId, sender_id = currentUserId, content = "", message_type = type,
            reply_to_id = replyTo?.id, image_url = imageUrl, video_url = videoUrl, audio_url = audioUrl,
            audio_duration = durationSec
        ))
    }

    private fun sendRequest(req: SendChatMessageRequest) {
        cancelReply()
        RetrofitClient.instance.sendChatMessage(convId, req).enqueue(object : Callback<SendChatMessageResponse> {
            override fun onResponse(call: Call<SendChatMessageResponse>, response: Response<SendChatMessageResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    val m = response.body()!!.message
                    if (m != null) upsertMessage(m) else loadMessages()
                    // The first message of a request may change the conversation's state.
                    if (conversation?.status != "accepted") loadStatus()
                } else {
                    val err = response.errorBody()?.string().orEmpty()
                    val msg = try { JSONObject(err).optString("detail", getString(R.string.chat_send_fail_plain)) } catch (_: Exception) { getString(R.string.chat_send_fail_plain) }
                    Toast.makeText(this@ChatActivity, msg, Toast.LENGTH_LONG).show()
                }
            }
            override fun onFailure(call: Call<SendChatMessageResponse>, t: Throwable) {
                Toast.makeText(this@ChatActivity, getString(R.string.chat_send_msg_fail), Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun onInputChanged(text: String) {
        if (otherId <= 0) return
        mainHandler.removeCallbacks(stopTypingRunnable)
        if (text.isBlank()) { stopTyping(); return }
        val now = System.currentTimeMillis()
        // Repeated every 3 s while typing goes on, so the other side's timeout stays ahead.
        if (!isTypingSent || now - lastTypingSentAt > 3000) {
            SelaWebSocketManager.sendTyping(otherId, convId, true)
            isTypingSent = true
            lastTypingSentAt = now
        }
        mainHandler.postDelayed(stopTypingRunnable, 4000)
    }

    private fun stopTyping() {
        mainHandler.removeCallbacks(stopTypingRunnable)
        if (isTypingSent && otherId > 0) SelaWebSocketManager.sendTyping(otherId, convId, false)
        isTypingSent = false
    }

    // ─── Reply / reactions ────────────────────────────────────────────────

    private fun previewText(m: ChatMessage): String = when {
        m.content.isNotBlank() -> m.content
        !m.image_url.isNullOrEmpty() -> getString(R.string.chat_media_photo)
        !m.video_url.isNullOrEmpty() -> getString(R.string.chat_media_video)
        !m.audio_url.isNullOrEmpty() -> getString(R.string.chat_media_audio)
        else -> ""
    }

    private fun startReply(m: ChatMessage) {
        replyTo = m
        val sender = if (m.sender_id == currentUserId) getString(R.string.chat_sender_me) else m.sender_name
        tvReplyContent.text = "${getString(R.string.chat_reply_to_prefix)} $sender: ${previewText(m)}"
        layoutReplyBar.visibility = View.VISIBLE
        hideEmojiBar()
        etMessage.requestFocus()
    }

    private fun cancelReply() {
        replyTo = null
        layoutReplyBar.visibility = View.GONE
    }

    /** A tap on a bubble opens the quick bar (reactions and quote); a second tap closes it. */
    private fun toggleEmojiBar(m: ChatMessage) {
        if (emojiBarTarget?.id == m.id && layoutEmojiBar.visibility == View.VISIBLE) { hideEmojiBar(); return }
        showEmojiBar(m)
    }

    private fun showEmojiBar(m: ChatMessage) {
        emojiBarTarget = m
        layoutEmojiBar.removeAllViews()
        val pad = (8 * resources.displayMetrics.density).toInt()
        for (emoji in QUICK_REACTIONS) {
            layoutEmojiBar.addView(TextView(this).apply {
                text = emoji; textSize = 22f; setPadding(pad, pad / 2, pad, pad / 2)
                setOnClickListener { hideEmojiBar(); reactToMessage(m, emoji) }
            })
        }
        layoutEmojiBar.addView(TextView(this).apply {
            text = getString(R.string.chat_quote_btn); textSize = 15f; setPadding(pad, pad, pad, pad)
            setOnClickListener { startReply(m) }
        })
        layoutEmojiBar.visibility = View.VISIBLE
    }

    private fun hideEmojiBar() {
        emojiBarTarget = null
        layoutEmojiBar.visibility = View.GONE
    }

    /** The server toggles the emoji for this user and answers with the message's reactions. */
    private fun reactToMessage(m: ChatMessage, emoji: String) {
        RetrofitClient.instance.reactToMessage(m.id, ReactMessageRequest(currentUserId, emoji)).enqueue(object : Callback<ReactMessageResponse> {
            override fun onResponse(call: Call<ReactMessageResponse>, response: Response<ReactMessageResponse>) {
                val body = response.body() ?: return
                if (response.isSuccessful) replaceMessage(m.id) { it.copy(reactions = body.reactions) }
            }
            override fun onFailure(call: Call<ReactMessageResponse>, t: Throwable) {
                Toast.makeText(this@ChatActivity, getString(R.string.common_conn_err_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        })
    }

    // ─── Message options (reply / react / copy / save / edit / delete) ───

    private fun showMessageOptions(m: ChatMessage) {
        if (m.is_deleted) {
            // A message deleted for everyone can still be removed from this side for good.
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.chat_msg_deleted_plain))
                .setItems(arrayOf(getString(R.string.chat_delete_opt))) { _, _ -> deleteMessage(m, forEveryone = false, permanent = true) }
                .show()
            return
        }
        val options = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()
        options += getString(R.string.chat_reply_opt); actions += { startReply(m) }
        options += getString(R.string.chat_react_emoji); actions += { showEmojiBar(m) }
        if (m.content.isNotBlank()) { options += getString(R.string.chat_menu_copy); actions += { MediaDownloadHelper.copyText(this, m.content) } }
        if (!m.image_url.isNullOrBlank()) { options += getString(R.string.chat_menu_save_img); actions += { MediaDownloadHelper.saveImage(this, m.image_url) } }
        if (!m.video_url.isNullOrBlank()) { options += getString(R.string.chat_save_vid); actions += { MediaDownloadHelper.downloadVideo(this, m.video_url) } }
        if (m.sender_id == currentUserId && m.message_type == "text") { options += getString(R.string.chat_edit_opt); actions += { showEditDialog(m) } }
        options += getString(R.string.chat_delete_opt); actions += { confirmDeleteMessage(m) }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.chat_msg_options_title))
            .setItems(options.toTypedArray()) { _, idx -> actions[idx]() }
            .show()
    }

    private fun showEditDialog(m: ChatMessage) {
        val et = EditText(this).apply { setText(m.content); setSelection(m.content.length); setPadding(40, 28, 40, 20) }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.chat_edit_msg_title))
            .setView(et)
            .setPositiveButton(getString(R.string.common_save)) { _, _ ->
                val newText = et.text.toString().trim()
                if (newText.isEmpty() || newText == m.content) return@setPositiveButton
                RetrofitClient.instance.editSingleMessage(m.id, EditMessageRequest(currentUserId, newText)).enqueue(object : Callback<BaseResponse> {
                    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                        if (response.isSuccessful) replaceMessage(m.id) { it.copy(content = newText, is_edited = true) }
                        else Toast.makeText(this@ChatActivity, getString(R.string.chat_edit_fail), Toast.LENGTH_SHORT).show()
                    }
                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        Toast.makeText(this@ChatActivity, getString(R.string.chat_edit_fail), Toast.LENGTH_SHORT).show()
                    }
                })
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }

    /** Own messages: for me or for everyone. The other user's messages: for me only. */
    private fun confirmDeleteMessage(m: ChatMessage) {
        if (m.sender_id == currentUserId) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.chat_del_msg_title))
                .setItems(arrayOf(getString(R.string.chat_del_me_only), getString(R.string.chat_del_everyone))) { _, which ->
                    deleteMessage(m, forEveryone = which == 1, permanent = false)
                }
                .setNegativeButton(getString(R.string.common_cancel), null)
                .show()
        } else {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.chat_del_plain_title))
                .setPositiveButton(getString(R.string.chat_btn_delete)) { _, _ -> deleteMessage(m, forEveryone = false, permanent = false) }
                .setNegativeButton(getString(R.string.common_cancel), null)
                .show()
        }
    }

    private fun deleteMessage(m: ChatMessage, forEveryone: Boolean, permanent: Boolean) {
        RetrofitClient.instance.deleteSingleMessage(m.id, currentUserId, forEveryone, permanent).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                if (!response.isSuccessful) {
                    Toast.makeText(this@ChatActivity, getString(R.string.chat_del_fail), Toast.LENGTH_SHORT).show()
                    return
                }
                if (replyTo?.id == m.id) cancelReply()
                // For everyone, the bubble stays as a "deleted" banner; otherwise it leaves this side.
                if (forEveryone) replaceMessage(m.id) { deletedCopy(it) } else removeMessage(m.id)
            }
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                Toast.makeText(this@ChatActivity, getString(R.string.chat_del_fail), Toast.LENGTH_SHORT).show()
            }
        })
    }

    // ─── Menu actions ─────────────────────────────────────────────────────

    private fun startCall(isVideo: Boolean) {
        if (conversation?.status != "accepted") {
            Toast.makeText(this, getString(R.string.chat_call_before_accept), Toast.LENGTH_SHORT).show()
            return
        }
        if (otherId <= 0) return
        if ((if (isVideo) peerPerms?.allow_video_call else peerPerms?.allow_voice_call) == false) {
            Toast.makeText(this, getString(R.string.call_rejected_disabled), Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(Intent(this, VoiceCallActivity::class.java).apply {
            putExtra("IS_INCOMING", false); putExtra("IS_VIDEO", isVideo)
            putExtra("PEER_ID", otherId)
            putExtra("PEER_NAME", otherName ?: getString(R.string.common_default_user))
            putExtra("PEER_AVATAR", otherAvatar ?: "")
            putExtra("CONV_ID", convId)
        })
    }

    /** My own settings for this chat: what the other user may do. */
    private fun showPermissionsDialog() {
        RetrofitClient.instance.getChatPermissions(convId, currentUserId).enqueue(object : Callback<ChatPermissionsResponse> {
            override fun onResponse(call: Call<ChatPermissionsResponse>, response: Response<ChatPermissionsResponse>) {
                val p = response.body()
                if (!response.isSuccessful || p == null) {
                    Toast.makeText(this@ChatActivity, getString(R.string.chat_perms_load_fail), Toast.LENGTH_SHORT).show()
                    return
                }
                val labels = arrayOf(
                    getString(R.string.chat_perm_voice_calls), getString(R.string.chat_perm_video_calls),
                    getString(R.string.chat_perm_voice_msgs), getString(R.string.chat_perm_video_msgs)
                )
                val checked = booleanArrayOf(p.allow_voice_call, p.allow_video_call, p.allow_voice_msg, p.allow_video_msg)
                AlertDialog.Builder(this@ChatActivity)
                    .setTitle(getString(R.string.chat_perms_dialog_title))
                    .setMultiChoiceItems(labels, checked) { _, which, isChecked -> checked[which] = isChecked }
                    .setPositiveButton(getString(R.string.common_save)) { _, _ ->
                        RetrofitClient.instance.updateChatPermissions(convId, ChatPermissionsRequest(
                            user_id = currentUserId, allow_voice_call = checked[0], allow_video_call = checked[1],
                            allow_voice_msg = checked[2], allow_video_msg = checked[3]
                        )).enqueue(ChatPermissionsCallback(this@ChatActivity))
                    }
                    .setNegativeButton(getString(R.string.common_cancel), null)
                    .show()
            }
            override fun onFailure(call: Call<ChatPermissionsResponse>, t: Throwable) {
                Toast.makeText(this@ChatActivity, getString(R.string.chat_perms_load_fail), Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun toggleBlock() {
        if (otherId <= 0) return
        val api = RetrofitClient.instance
        val unblock = conversation?.status == "blocked"
        val call = if (unblock) api.unblockChatUser(otherId, currentUserId) else api.blockChatUser(otherId, currentUserId)
        call.enqueue(object : Callback<BaseResponse> {
            override fun onResponse(c: Call<BaseResponse>, r: Response<BaseResponse>) {
                if (r.isSuccessful) {
                    val name = otherName ?: getString(R.string.common_default_user)
                    Toast.makeText(this@ChatActivity,
                        if (unblock) getString(R.string.blocked_unblock_ok_fmt, name) else getString(R.string.up_chat_blocked_ok),
                        Toast.LENGTH_SHORT).show()
                    loadStatus()
                } else {
                    Toast.makeText(this@ChatActivity, getString(R.string.common_action_failed_code, r.code()), Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(c: Call<BaseResponse>, t: Throwable) {
                Toast.makeText(this@ChatActivity, getString(R.string.common_conn_err_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun confirmDeleteConversation() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.chat_del_conv_title))
            .setMessage(getString(R.string.chat_del_conv_msg))
            .setPositiveButton(getString(R.string.chat_btn_delete)) { _, _ ->
                RetrofitClient.instance.deleteChat(convId, currentUserId).enqueue(object : Callback<BaseResponse> {
                    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                        if (response.isSuccessful) {
                            getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE).edit().remove(cacheKey()).apply()
                            Toast.makeText(this@ChatActivity, getString(R.string.chat_del_conv_ok), Toast.LENGTH_SHORT).show()
                            finish()
                        } else Toast.makeText(this@ChatActivity, getString(R.string.chat_del_conv_fail), Toast.LENGTH_SHORT).show()
                    }
                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        Toast.makeText(this@ChatActivity, getString(R.string.chat_del_conv_fail), Toast.LENGTH_SHORT).show()
                    }
                })
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }

    // ─── Photo / video ────────────────────────────────────────────────────

    private fun showMediaPicker() {
        val options = mutableListOf(getString(R.string.chat_pick_camera), getString(R.string.chat_pick_gallery))
        if (peerPerms?.allow_video_msg != false) { options += getString(R.string.chat_vid_camera); options += getString(R.string.chat_vid_gallery) }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.chat_send_media_title))
            .setItems(options.toTypedArray()) { _, which ->
                when (which) {
                    0 -> withCamera(R.string.chat_perm_camera_photo) { launchCameraPhoto() }
                    1 -> pickImageLauncher.launch("image/*")
                    2 -> withCamera(R.string.chat_perm_camera) { launchCameraVideo() }
                    3 -> pickVideoLauncher.launch("video/*")
                }
            }.show()
    }

    private fun withCamera(deniedMsg: Int, action: () -> Unit) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) action()
        else { pendingCameraAction = action; pendingCameraDeniedMsg = deniedMsg; requestCameraPermLauncher.launch(Manifest.permission.CAMERA) }
    }

    private fun launchCameraPhoto() {
        val file = File(cacheDir, "chat_cam_${System.currentTimeMillis()}.jpg")
        cameraPhotoUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        takePhotoLauncher.launch(cameraPhotoUri!!)
    }

    private fun launchCameraVideo() {
        val file = File(cacheDir, "chat_camvid_${System.currentTimeMillis()}.mp4")
        cameraVideoFile = file
        captureVideoLauncher.launch(FileProvider.getUriForFile(this, "$packageName.fileprovider", file))
    }

    private fun uploadAndSendImage(uri: Uri) {
        try {
            val stream = contentResolver.openInputStream(uri)
            val bmp = BitmapFactory.decodeStream(stream); stream?.close()
            if (bmp == null) return
            // The longer side becomes 1024 px, keeping the aspect ratio.
            val maxSize = 1024; val w = bmp.width; val h = bmp.height; val r = w.toFloat() / h
            val nw = if (w > h) maxSize else (maxSize * r).toInt(); val nh = if (w > h) (maxSize / r).toInt() else maxSize
            val scaled = Bitmap.createScaledBitmap(bmp, maxOf(1, nw), maxOf(1, nh), true)
            val bytes = ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 82, it) }.toByteArray()
            val part = MultipartBody.Part.createFormData("file", "chat_img.jpg", bytes.toRequestBody("image/jpeg".toMediaType(), 0, bytes.size))
            Toast.makeText(this, getString(R.string.chat_uploading_img), Toast.LENGTH_SHORT).show()
            RetrofitClient.instance.uploadImage(part).enqueue(object : Callback<UploadImageResponse> {
                override fun onResponse(call: Call<UploadImageResponse>, response: Response<UploadImageResponse>) {
                    if (response.isSuccessful && response.body() != null) sendMediaMessage("image", response.body()!!.image_url, null, null, 0)
                    else Toast.makeText(this@ChatActivity, getString(R.string.chat_img_upload_fail), Toast.LENGTH_SHORT).show()
                }
                override fun onFailure(call: Call<UploadImageResponse>, t: Throwable) {
                    Toast.makeText(this@ChatActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                }
            })
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.common_error_msg, e.message ?: ""), Toast.LENGTH_SHORT).show()
        }
    }

    /** A picked video is copied to a temp file, which VideoUploadCallback deletes. */
    private fun uploadVideoFromUri(uri: Uri) {
        val temp = File(cacheDir, "chat_vid_${System.currentTimeMillis()}.mp4")
        Thread {
            try {
                val input = contentResolver.openInputStream(uri) ?: return@Thread
                input.use { inp -> temp.outputStream().use { inp.copyTo(it) } }
                runOnUiThread { uploadVideoFile(temp) }
            } catch (e: Exception) {
                temp.delete()
                runOnUiThread { Toast.makeText(this, getString(R.string.common_error_msg, e.message ?: ""), Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    private fun uploadVideoFile(file: File) {
        val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("video/mp4".toMediaType()))
        Toast.makeText(this, getString(R.string.chat_uploading_vid), Toast.LENGTH_SHORT).show()
        RetrofitClient.instance.uploadChatVideo(part).enqueue(VideoUploadCallback(file, this))
    }

    // ─── Voice notes ──────────────────────────────────────────────────────

    private fun elapsedRecordText(): String {
        val sec = ((System.currentTimeMillis() - recordStartTimeMs) / 1000).toInt()
        return String.format("%d:%02d", sec / 60, sec % 60)
    }

    private fun setSendBtnCancelHighlight(cancel: Boolean) {
        if (cancel) {
            btnSend.text = getString(R.string.chat_btn_delete)
            btnSend.setBackgroundColor(android.graphics.Color.parseColor("#DC2626"))
        } else {
            btnSend.text = getString(R.string.chat_btn_send)
            btnSend.setBackgroundColor(android.graphics.Color.parseColor("#2563EB"))
        }
    }

    private fun updateHoldHintUi(timerStr: String) {
        if (isHoldCancelZone) {
            layoutHoldRecHint.setBackgroundColor(android.graphics.Color.parseColor("#FEE2E2"))
            tvHoldRecHint.setTextColor(android.graphics.Color.parseColor("#B91C1C"))
            tvHoldRecHint.text = getString(R.string.chat_rec_release_del, timerStr)
        } else {
            layoutHoldRecHint.setBackgroundColor(android.graphics.Color.parseColor("#EFF6FF"))
            tvHoldRecHint.setTextColor(android.graphics.Color.parseColor("#1D4ED8"))
            tvHoldRecHint.text = getString(R.string.chat_rec_holding_fmt, timerStr, getString(R.string.chat_drag_send_del))
        }
    }

    /** Hold mode keeps the input row and shows the hint row; tap mode swaps the input for the recording bar. */
    private fun startVoiceRecording(holdMode: Boolean): Boolean {
        if (isRecording) return false
        return try {
            val outFile = File(cacheDir, "chat_voice_${System.currentTimeMillis()}.m4a")
            audioOutputFile = outFile
            val mr = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()
            mediaRecorder = mr
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setAudioEncodingBitRate(96000)
            mr.setAudioSamplingRate(44100)
            mr.setOutputFile(outFile.absolutePath)
            mr.prepare(); mr.start()
            isRecording = true
            isHoldRecordingMode = holdMode
            isHoldCancelZone = false
            recordStartTimeMs = System.currentTimeMillis()
            if (holdMode) {
                layoutRecordingBar.visibility = View.GONE
                layoutHoldRecHint.visibility = View.VISIBLE
                updateHoldHintUi(getString(R.string.chat_rec_timer_init))
            } else {
                layoutHoldRecHint.visibility = View.GONE
                layoutInput.visibility = View.GONE
                tvRecordingTimer.text = getString(R.string.chat_rec_voice_fmt, getString(R.string.chat_rec_timer_init))
                layoutRecordingBar.visibility = View.VISIBLE
            }
            if (otherId > 0) SelaWebSocketManager.sendRecording(otherId, convId, true)
            mainHandler.post(recordTimerRunnable)
            true
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.chat_rec_start_err, e.message ?: ""), Toast.LENGTH_SHORT).show()
            cancelVoiceRecording(); false
        }
    }

    /** Ends recording UI and state; returns whether a recording was running. */
    private fun endRecordingUi(): Boolean {
        val wasRecording = isRecording || mediaRecorder != null
        isRecording = false
        isHoldRecordingMode = false
        isHoldCancelZone = false
        mainHandler.removeCallbacks(recordTimerRunnable)
        layoutRecordingBar.visibility = View.GONE
        layoutHoldRecHint.visibility = View.GONE
        setSendBtnCancelHighlight(false)
        if (wasRecording && otherId > 0) SelaWebSocketManager.sendRecording(otherId, convId, false)
        applyConversationUi()
        return wasRecording
    }

    private fun cancelVoiceRecording() {
        try { mediaRecorder?.stop() } catch (_: Exception) {}
        try { mediaRecorder?.release() } catch (_: Exception) {}
        endRecordingUi()
        mediaRecorder = null
        audioOutputFile?.delete(); audioOutputFile = null
    }

    private fun stopAndSendVoiceRecording() {
        if (!isRecording) return
        val elapsedMs = System.currentTimeMillis() - recordStartTimeMs
        val durationSec = maxOf(1, (elapsedMs / 1000).toInt())
        var stopOk = true
        try { mediaRecorder?.stop() } catch (_: Exception) { stopOk = false }
        try { mediaRecorder?.release() } catch (_: Exception) {}
        mediaRecorder = null
        endRecordingUi()
        // Taken off the field first, so a later cancel cannot delete a file still uploading.
        val file = audioOutputFile ?: return
        audioOutputFile = null
        if (stopOk && elapsedMs >= 350 && file.exists() && file.length() >= 512) {
            val part = MultipartBody.Part.createFormData("file", "chat_voice.m4a", file.asRequestBody("audio/mp4".toMediaType()))
            Toast.makeText(this, getString(R.string.chat_sending_audio), Toast.LENGTH_SHORT).show()
            RetrofitClient.instance.uploadChatAudio(part).enqueue(VoiceRecordingUploadCallback(file, this, durationSec))
        } else {
            file.delete()
            Toast.makeText(this, getString(R.string.chat_rec_too_short), Toast.LENGTH_SHORT).show()
        }
    }

    // ─── WebSocket ────────────────────────────────────────────────────────

    override fun onWebSocketEvent(event: String, data: JSONObject) {
        if (event == "ws_open") { loadMessages(); return }
        if (event == "new_notification") {
            val type = data.optString("notif_type", data.optString("type"))
            if (type == "chat_request" || type == "chat_respond") loadStatus()
            return
        }
        if (data.optInt("conversation_id", -1) != convId) return
        when (event) {
            "new_message" -> {
                val m = data.optJSONObject("message")
                if (m != null) upsertMessage(gson.fromJson(m.toString(), ChatMessage::class.java)) else loadMessages()
                isOtherTyping = false; isOtherRecording = false; updateHeaderStatus()
                if (isResumedScreen) SelaWebSocketManager.sendMarkRead(convId)
            }
            "typing" -> {
                if (data.optInt("from_user_id", otherId) != otherId) return
                isOtherTyping = data.optBoolean("active", false)
                mainHandler.removeCallbacks(otherTypingTimeout)
                if (isOtherTyping) mainHandler.postDelayed(otherTypingTimeout, 6000)
                updateHeaderStatus()
            }
            "recording" -> {
                if (data.optInt("from_user_id", otherId) != otherId) return
                isOtherRecording = data.optBoolean("active", false)
                updateHeaderStatus()
            }
            "messages_read" -> {
                var changed = false
                for (i in messages.indices) {
                    val m = messages[i]
                    if (m.sender_id == currentUserId && !m.is_read) { messages[i] = m.copy(is_read = true); changed = true }
                }
                if (changed) { adapter.notifyDataSetChanged(); saveCache() }
            }
            "message_edited" -> {
                val m = data.optJSONObject("message") ?: return
                val edited = gson.fromJson(m.toString(), ChatMessage::class.java)
                if (messages.any { it.id == edited.id }) upsertMessage(edited)
            }
            "message_deleted" -> {
                val id = data.optInt("message_id", -1)
                if (data.optBoolean("for_everyone", true)) replaceMessage(id) { deletedCopy(it) } else removeMessage(id)
            }
            "message_reaction" -> {
                val arr = data.optJSONArray("reactions") ?: return
                val reactions = gson.fromJson<List<MessageReaction>>(arr.toString(), MessageReactionListType().type)
                replaceMessage(data.optInt("message_id", -1)) { it.copy(reactions = reactions) }
            }
        }
    }

    companion object {
        private val QUICK_REACTIONS = listOf("❤️", "😂", "😮", "😢", "😡", "👍")
    }
}
