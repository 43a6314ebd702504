/*
 * Runs a chat between the signed-in user and the admin side: it loads the thread over Retrofit,
 * keeps it current from WebSocket events, and sends text, image and voice messages. One
 * permissions object drives applyPermissionsUi, which shows or hides every input, the contact bar
 * and the call menu items; the thread load, contact responses and socket events all replace it.
 * Messages live in one mutable list shared with the adapter, so each change is paired with a
 * notify call and checked by message id to avoid duplicates. Voice recording runs in a tap mode
 * with a fixed bar or a hold mode driven by DualMicRecordHelper, and both end through
 * cancelVoiceRecording or stopAndSendVoiceRecording.
 */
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
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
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
 * Admin Messages Activity — محادثة مستخدم ↔ إدارة سيلا.
 *
 * Dual-Mode Recording:
 *  • Tap once → يبدأ التسجيل في شريط ثابت؛ يُنهى بزر "إرسال" أو "إلغاء".
 *  • Hold     → يسجّل ويُرسل عند الإفلات، ويُلغى بالسحب بعيداً عن المنطقة.
 *  • أثناء السحب يتحول زر الإرسال إلى "حذف" بلون أحمر.
 */
class AdminMessagesActivity : SelaBaseActivity(), SelaWebSocketManager.EventListener {

    private lateinit var toolbar: MaterialToolbar
    /**
     * Kept so applyPermissionsUi can show or hide the two call items; it is null until the toolbar
     * menu is inflated in onCreate.
     */
    private var toolbarMenu: Menu? = null
    private lateinit var layoutContactBar: LinearLayout
    private lateinit var tvContactStatus: TextView
    private lateinit var btnRequestContact: MaterialButton
    /**
     * RecyclerView that shows the messages list; every change to that list must be followed by a
     * notify call on the adapter.
     */
    internal lateinit var recycler: RecyclerView
    internal lateinit var tvEmpty: TextView

    // Bottom input panel (شريط واحد متحوّل)
    private lateinit var tvLockedNotice: TextView
    /**
     * Hint strip shown only during a hold-mode recording, in place of the fixed recording bar.
     */
    private lateinit var layoutHoldRecHint: LinearLayout
    private lateinit var tvHoldRecHint: TextView
    /**
     * Fixed bar used only by tap-mode recording; while it shows, layoutInput is hidden.
     */
    private lateinit var layoutRecordingBar: LinearLayout
    private lateinit var tvRecTimer: TextView
    private lateinit var layoutInput: LinearLayout
    private lateinit var btnPickImage: android.widget.ImageButton
    private lateinit var btnRecordAudio: android.widget.ImageButton
    private lateinit var etMessage: EditText
    private lateinit var btnSend: MaterialButton

    /**
     * Read from shared preferences in onCreate; a value of zero or less closes the screen before
     * any view is set up.
     */
    private var currentUserId: Int = -1
    /**
     * Starts from the default AdminChatPerms and is replaced whenever the server sends
     * permissions; until the thread loads, the defaults decide which inputs applyPermissionsUi
     * shows.
     */
    internal var perms: AdminChatPerms = AdminChatPerms()
    /**
     * The same list instance is handed to AdminMessagesAdapter, so it is mutated in place and
     * never reassigned; callers look entries up by id rather than by a stored index, because
     * socket events and responses can change positions at any time.
     */
    internal val messages = mutableListOf<AdminChatMessageItem>()
    internal lateinit var adapter: AdminMessagesAdapter
    /**
     * Turns the JSON objects carried by socket events into AdminChatPerms and
     * AdminChatMessageItem.
     */
    private val gson = Gson()
    /**
     * Main-thread handler that drives the recording timer; onDestroy clears all of its pending
     * posts.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Media
    private var cameraPhotoUri: Uri? = null
    /**
     * Camera launch deferred until the permission result arrives; the permission callback runs it
     * once and then clears it.
     */
    private var pendingCameraAction: (() -> Unit)? = null

    // Audio recording (Dual-mode)
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Cache file of the current recording; cancel deletes it, and send takes ownership of it and
     * deletes it after the upload finishes.
     */
    private var audioOutputFile: File? = null
    private var isRecording = false
    /**
     * True only for a recording started by a hold gesture. It selects which UI the timer updates
     * and whether applyPermissionsUi may show layoutInput during recording.
     */
    private var isHoldRecordingMode = false
    /**
     * Start time in wall-clock milliseconds, shared by the timer text, the cancel-zone hint and
     * the duration sent with the audio.
     */
    private var recordStartTimeMs = 0L
    private var dualMicHelper: DualMicRecordHelper? = null
    /**
     * Whether the finger is in the drag-to-delete area during a hold recording; updateHoldHintUi
     * reads it to choose the delete hint.
     */
    private var isHoldCancelZone = false

    /**
     * Self-rescheduling tick that refreshes the elapsed time about every 450 ms; it stops posting
     * itself once isRecording turns false.
     */
    private val recordTimerRunnable = object : Runnable {
        override fun run() {
            if (isRecording) {
                // Whole seconds since the start, formatted as minutes and zero-padded seconds: 75
                // s gives "1:15" and 9 s gives "0:09".
                val sec = ((System.currentTimeMillis() - recordStartTimeMs) / 1000).toInt()
                val t = String.format("%d:%02d", sec / 60, sec % 60)
                if (isHoldRecordingMode) updateHoldHintUi(t) else tvRecTimer.text = getString(R.string.chat_rec_voice_fmt, t)
                mainHandler.postDelayed(this, 450)
            }
        }
    }

    // ActivityResult launchers
    private val pickImageLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            uri?.let { uploadAndSendImage(it) }
        }
    /**
     * The TakePicture contract returns only a Boolean, so the photo location comes from
     * cameraPhotoUri, which launchCameraPhoto sets before launching.
     */
    private val takePhotoLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { ok: Boolean ->
            if (ok) cameraPhotoUri?.let { uploadAndSendImage(it) }
        }
    /**
     * Runs the deferred camera action on grant or shows a toast on denial; either way it clears
     * the action so a later grant cannot replay it.
     */
    private val requestCameraPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) pendingCameraAction?.invoke()
            else Toast.makeText(this, getString(R.string.chat_perm_camera), Toast.LENGTH_SHORT).show()
            pendingCameraAction = null
        }
    /**
     * After the microphone grant, recording starts in tap mode because the hold gesture has
     * already ended by then; a grant is ignored if voice messages have meanwhile been turned off.
     */
    private val requestMicPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted && perms.admin_chat_enabled && perms.allow_voice_msg) {
                // A false result is ignored here, because startVoiceRecording already shows its
                // own error toast.
                startVoiceRecording(false)
            } else if (!granted) {
                Toast.makeText(this, getString(R.string.chat_perm_mic), Toast.LENGTH_SHORT).show()
            }
        }

    // ─── Lifecycle ────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        // The Retrofit client is initialised before any request; loadThread and the send calls all
        // use its shared instance.
        super.onCreate(savedInstanceState)
        RetrofitClient.init(applicationContext)

        // ── Edge-to-Edge ──
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // Lets the window draw into the display cutout area on Android 9 and later.
            window.attributes.layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // Turns off system-window fitting, so the insets listener below sets the padding by hand.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.WHITE
        androidx.core.view.WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = true
        }
        // Together with the IME inset handling below, this keeps the input bar above the soft
        // keyboard.
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        setContentView(R.layout.activity_admin_messages)

        currentUserId = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE).getInt("USER_ID", -1)
        // Without a signed-in user the activity closes before any view or adapter is set up, which
        // is why onDestroy checks whether the adapter is initialised.
        if (currentUserId <= 0) { finish(); return }

        val rootAdminChat = findViewById<View>(R.id.rootAdminChat)
        toolbar = findViewById(R.id.toolbarAdminChat)
        // The toolbar gets the status bar height as top padding. The root gets side padding and a
        // bottom padding equal to the larger of the navigation bar and the keyboard height, so
        // with a 48 px navigation bar and an open 800 px keyboard the bottom padding is 800.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(rootAdminChat) { v, insets ->
            val bars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars())
            val ime  = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.ime())
            toolbar.setPadding(0, bars.top, 0, 0)
            v.setPadding(bars.left, 0, bars.right, kotlin.math.max(bars.bottom, ime.bottom))
            insets
        }

        // The navigation icon simply closes the screen.
        toolbar.setNavigationOnClickListener { finish() }

        // Inflate admin chat menu (call buttons)
        toolbar.inflateMenu(R.menu.admin_chat_menu)
        toolbarMenu = toolbar.menu
        // Both call items go through startAdminCall, which checks the permissions again at click
        // time.
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_admin_voice_call -> { startAdminCall(false); true }
                R.id.action_admin_video_call -> { startAdminCall(true); true }
                else -> false
            }
        }

        layoutContactBar  = findViewById(R.id.layoutAcContactBar)
        tvContactStatus   = findViewById(R.id.tvAcContactStatus)
        btnRequestContact = findViewById(R.id.btnAcRequestContact)
        recycler          = findViewById(R.id.recyclerAdminMessages)
        tvEmpty           = findViewById(R.id.tvAcEmpty)
        tvLockedNotice    = findViewById(R.id.tvAcLockedNotice)

        layoutHoldRecHint = findViewById(R.id.layoutAcHoldRecHint)
        tvHoldRecHint     = findViewById(R.id.tvAcHoldRecHint)
        layoutRecordingBar = findViewById(R.id.layoutAcRecordingBar)
        tvRecTimer        = findViewById(R.id.tvAcRecTimer)
        layoutInput       = findViewById(R.id.layoutAcInput)
        btnPickImage      = findViewById(R.id.btnAcPickImage)
        btnRecordAudio    = findViewById(R.id.btnAcRecordAudio)
        etMessage         = findViewById(R.id.etAcMessage)
        btnSend           = findViewById(R.id.btnAcSend)

        // stackFromEnd anchors short threads at the bottom, next to the input bar.
        recycler.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        // A tap on a message opens the options dialog that showMessageOptions builds for that
        // item.
        adapter = AdminMessagesAdapter(messages) { msg -> showMessageOptions(msg) }
        recycler.adapter = adapter

        btnSend.setOnClickListener { sendTextMessage() }
        btnPickImage.setOnClickListener { showImagePickerMenu() }
        btnRequestContact.setOnClickListener { onContactButtonClicked() }

        // شريط التسجيل الثابت
        findViewById<MaterialButton>(R.id.btnAcCancelRec).setOnClickListener { cancelVoiceRecording() }
        // Buttons of the fixed tap-mode recording bar; they end the recording by discarding it or
        // by uploading it.
        findViewById<MaterialButton>(R.id.btnAcSendRec).setOnClickListener { stopAndSendVoiceRecording() }

        // ── Dual-mode helper ──
        dualMicHelper = DualMicRecordHelper(
            micButton      = btnRecordAudio,
            sendTargetView = btnSend,
            isRecordingActive = { isRecording },
            hasAudioPermission = { ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED },
            onPermissionMissing = { requestMicPermLauncher.launch(Manifest.permission.RECORD_AUDIO) },
            onTapSticky = {
                if (perms.admin_chat_enabled && perms.allow_voice_msg) startVoiceRecording(false)
            },
            onHoldStart = {
                if (!perms.admin_chat_enabled || !perms.allow_voice_msg) false
                else startVoiceRecording(true)
            },
            onCancelZoneChanged = { inCancel ->
                isHoldCancelZone = inCancel
                val sec = ((System.currentTimeMillis() - recordStartTimeMs) / 1000).toInt()
                val t = String.format("%d:%02d", sec / 60, sec % 60)
                updateHoldHintUi(t)
                setSendBtnCancelHighlight(inCancel)
            },
            onHoldEnd = { shouldCancel ->
                setSendBtnCancelHighlight(false)
                if (shouldCancel) {
                    // Deleting the partial file and restoring the input layout both happen inside
                    // cancelVoiceRecording.
                    cancelVoiceRecording()
                    Toast.makeText(this, getString(R.string.chat_voice_deleted), Toast.LENGTH_SHORT).show()
                } else {
                    stopAndSendVoiceRecording()
                }
            }
        ).also { it.attach() }

        // Initial UI from default perms (input hidden until the thread loads)
        applyPermissionsUi()

        // The listener is registered before the first load; a later ws_open event triggers another
        // loadThread.
        SelaWebSocketManager.connect(currentUserId)
        SelaWebSocketManager.addListener(this)
        loadThread()
    }

    /**
     * Each return to the screen clears tray notifications, re-registers with the socket and
     * reloads the whole thread.
     */
    override fun onResume() {
        super.onResume()
        // The shared flag is true only between onResume and onPause; the incoming-message handler
        // reads it to decide whether to mark the chat as read.
        isScreenOpen = true
        NotificationHelper.clearAllTrayNotifications(this)
        SelaWebSocketManager.connect(currentUserId)
        SelaWebSocketManager.addListener(this)
        loadThread()
    }

    override fun onPause() {
        super.onPause()
        isScreenOpen = false
        // Stops any voice message the adapter is playing when the screen leaves the foreground.
        adapter.stopAudio()
    }

    override fun onDestroy() {
        // Clears the flag first and drops the socket listener, so events that arrive during
        // teardown no longer reach this activity.
        isScreenOpen = false
        SelaWebSocketManager.removeListener(this)
        // Passing null removes every pending post on this handler, the recording timer included.
        mainHandler.removeCallbacksAndMessages(null)
        dualMicHelper?.detach()
        // Closed in onCreate without a signed-in user: no views or adapter were set up.
        if (!::adapter.isInitialized) return super.onDestroy()
        adapter.stopAudio()
        // Releases any active recorder and deletes its cache file; adapter playback was stopped on
        // the previous line.
        cancelVoiceRecording()
        super.onDestroy()
    }

    /** يحوّل زر الإرسال بين "إرسال" (أزرق) و"حذف" (أحمر) أثناء السحب. */
    private fun setSendBtnCancelHighlight(cancel: Boolean) {
        // When text input is hidden the send button is not shown and cannot act as the drag
        // target, so it is left unchanged.
        if (btnSend.visibility != View.VISIBLE) return
        if (cancel) {
            btnSend.text = getString(R.string.chat_btn_delete)
            btnSend.setBackgroundColor(android.graphics.Color.parseColor("#DC2626"))
        } else {
            btnSend.text = getString(R.string.chat_btn_send)
            btnSend.setBackgroundColor(android.graphics.Color.parseColor("#2563EB"))
        }
    }

    /**
     * In the cancel zone the hint shows the release-to-delete text. Otherwise it shows the holding
     * text, whose drag instruction depends on whether the send button is on screen to act as the
     * delete target.
     */
    private fun updateHoldHintUi(timerStr: String) {
        if (isHoldCancelZone) {
            layoutHoldRecHint.setBackgroundColor(android.graphics.Color.parseColor("#FEE2E2"))
            tvHoldRecHint.setTextColor(android.graphics.Color.parseColor("#B91C1C"))
            tvHoldRecHint.text = getString(R.string.chat_rec_release_del, timerStr)
        } else {
            layoutHoldRecHint.setBackgroundColor(android.graphics.Color.parseColor("#EFF6FF"))
            tvHoldRecHint.setTextColor(android.graphics.Color.parseColor("#1D4ED8"))
            val dragDesc = if (btnSend.visibility == View.VISIBLE)
                getString(R.string.chat_drag_send_del)
            else
                getString(R.string.admin_drag_aside_del)
            tvHoldRecHint.text = getString(R.string.chat_rec_holding_fmt, timerStr, dragDesc)
        }
    }

    // ─── Data load / UI application ───────────────────────────────────────

    private fun loadThread() {
        // Fetches messages and permissions together; on success it replaces the list and the
        // permissions, then redraws the input UI.
        RetrofitClient.getInstance().getAdminChatThread(currentUserId, 120)
            .enqueue(object : Callback<AdminChatThreadResponse> {
                override fun onResponse(call: Call<AdminChatThreadResponse>, response: Response<AdminChatThreadResponse>) {
                    // An unsuccessful HTTP response or an empty body leaves the current list and
                    // permissions unchanged and shows no toast; only a transport failure shows
                    // one.
                    if (response.isSuccessful && response.body() != null) {
                        val body = response.body()!!
                        perms = body.permissions
                        // The list is cleared and refilled in place, because the adapter holds
                        // this same instance.
                        messages.clear(); messages.addAll(body.messages)
                        adapter.notifyDataSetChanged()
                        tvEmpty.visibility = if (messages.isEmpty()) View.VISIBLE else View.GONE
                        // Jumps to the newest message, which is at the end of the list.
                        if (messages.isNotEmpty()) recycler.scrollToPosition(messages.size - 1)
                        applyPermissionsUi()
                    }
                }
                override fun onFailure(call: Call<AdminChatThreadResponse>, t: Throwable) {
                    Toast.makeText(this@AdminMessagesActivity, getString(R.string.admin_load_fail), Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Maps the current permissions onto the toolbar call items, the contact bar, the input row and
     * the toolbar subtitle. It is safe to call again at any time, and cancelVoiceRecording calls
     * it too. That nesting ends because cancel clears isRecording before calling back.
     */
    internal fun applyPermissionsUi() {
        val enabled = perms.admin_chat_enabled

        // A call item is shown only if the chat is enabled and that call type is allowed.
        toolbarMenu?.findItem(R.id.action_admin_voice_call)?.isVisible = enabled && perms.allow_voice_call
        toolbarMenu?.findItem(R.id.action_admin_video_call)?.isVisible = enabled && perms.allow_video_call

        // Contact-request bar — only after admin enabled and admin allowed contact button
        if (enabled && perms.show_contact_btn) {
            layoutContactBar.visibility = View.VISIBLE
            // The bar text and button label switch between the already-sent state, which offers
            // withdrawal, and the not-yet-requested state, which offers a request.
            if (perms.contact_requested) {
                tvContactStatus.text = getString(R.string.admin_req_sent_status)
                btnRequestContact.text = getString(R.string.admin_req_withdraw_btn)
            } else {
                tvContactStatus.text = getString(R.string.admin_need_talk_status)
                btnRequestContact.text = getString(R.string.admin_req_talk_btn)
            }
        } else layoutContactBar.visibility = View.GONE

        // Input visibility
        val canAnyMessage = enabled && (perms.allow_text || perms.allow_voice_msg || perms.allow_media)
        // The input row is shown if at least one of text, voice or media is allowed; each control
        // inside it then follows its own flag.
        if (canAnyMessage) {
            tvLockedNotice.visibility = View.GONE
            // لا نُظهر layoutInput أثناء التسجيل بوضع النقر (شريط التسجيل الثابت ظاهر)
            if (!isRecording || isHoldRecordingMode) layoutInput.visibility = View.VISIBLE
            btnPickImage.visibility  = if (perms.allow_media)     View.VISIBLE else View.GONE
            btnRecordAudio.visibility = if (perms.allow_voice_msg) View.VISIBLE else View.GONE
            etMessage.visibility     = if (perms.allow_text)      View.VISIBLE else View.GONE
            // The send button follows the text permission only, because voice and images are sent
            // through their own controls.
            btnSend.visibility       = if (perms.allow_text)      View.VISIBLE else View.GONE
            // لو أُلغي الصوت فجأة نُوقف التسجيل
            if (!perms.allow_voice_msg && isRecording) cancelVoiceRecording()
            // Subtitle reflects available channels
            val parts = mutableListOf<String>()
            // Builds the subtitle list in a fixed order: text, voice, media, then calls, where
            // calls counts if either call type is allowed. The items are joined with " • ".
            if (perms.allow_text)      parts += getString(R.string.admin_perm_text)
            if (perms.allow_voice_msg) parts += getString(R.string.admin_perm_voice)
            if (perms.allow_media)     parts += getString(R.string.admin_perm_media)
            if (perms.allow_voice_call || perms.allow_video_call) parts += getString(R.string.admin_perm_calls)
            toolbar.subtitle = getString(R.string.admin_sub_avail, parts.joinToString(" • "))
        } else {
            // If nothing can be sent, any running recording is discarded before the input row is
            // hidden.
            if (isRecording) cancelVoiceRecording()
            layoutInput.visibility      = View.GONE
            tvLockedNotice.visibility   = View.VISIBLE
            // The locked notice tells a disabled chat apart from an enabled but read-only one, and
            // the subtitle does the same.
            tvLockedNotice.text = if (!enabled) getString(R.string.admin_disabled_msg)
            else getString(R.string.admin_readonly_msg)
            toolbar.subtitle = getString(if (enabled) R.string.admin_sub_readonly else R.string.admin_sub_paused)
        }
    }

    // ─── Sending ──────────────────────────────────────────────────────────

    private fun sendTextMessage() {
        // Whitespace-only input counts as empty and is not sent.
        val txt = etMessage.text.toString().trim()
        if (txt.isEmpty() || !perms.admin_chat_enabled || !perms.allow_text) return
        // The field is cleared as soon as the request is queued, not when the server confirms it.
        etMessage.text.clear()
        sendPayload(AdminChatSendRequest(message_type = "text", content = txt))
    }

    /**
     * Shared sender for text, image and audio payloads. The message the server returns is appended
     * only if no message with its id is already in the list, because the socket handler may have
     * inserted it first.
     */
    internal fun sendPayload(req: AdminChatSendRequest) {
        RetrofitClient.getInstance().sendAdminChatMessage(currentUserId, req)
            .enqueue(object : Callback<AdminChatSendResponse> {
                override fun onResponse(call: Call<AdminChatSendResponse>, response: Response<AdminChatSendResponse>) {
                    if (response.isSuccessful && response.body()?.message != null) {
                        val m = response.body()!!.message!!
                        if (messages.none { it.id == m.id }) {
                            messages.add(m)
                            adapter.notifyItemInserted(messages.size - 1)
                            recycler.scrollToPosition(messages.size - 1)
                            tvEmpty.visibility = View.GONE
                        }
                    } else {
                        // On rejection the toast shows the "detail" field of a JSON error body
                        // when present, and a generic text when the body is missing or not JSON.
                        val err = response.errorBody()?.string().orEmpty()
                        val msg = try { org.json.JSONObject(err).optString("detail", getString(R.string.chat_send_fail_short)) } catch (e: Exception) { getString(R.string.chat_send_fail_short) }
                        Toast.makeText(this@AdminMessagesActivity, msg, Toast.LENGTH_LONG).show()
                        // After a rejected send the thread is reloaded, so the permissions and
                        // list match the server again.
                        loadThread()
                    }
                }
                override fun onFailure(call: Call<AdminChatSendResponse>, t: Throwable) {
                    Toast.makeText(this@AdminMessagesActivity, getString(R.string.common_conn_err_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                }
            })
    }

    // ─── Withdraw contact request ─────────────────────────────────────────

    private fun onContactButtonClicked() {
        // The same button either offers to withdraw an existing request or opens the request
        // dialog.
        if (perms.contact_requested) confirmCancelContactRequest()
        else showContactRequestDialog()
    }

    /**
     * Offers three choices: withdraw the request, edit its note by reopening the request dialog,
     * or close.
     */
    private fun confirmCancelContactRequest() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.admin_withdraw_title))
            .setMessage(getString(R.string.admin_withdraw_msg))
            .setPositiveButton(getString(R.string.admin_withdraw_yes)) { _, _ -> cancelContactRequest() }
            .setNeutralButton(getString(R.string.admin_withdraw_edit)) { _, _ -> showContactRequestDialog() }
            .setNegativeButton(getString(R.string.common_close), null)
            .show()
    }

    /**
     * Withdraws the contact request on the server and then removes the related messages from the
     * local list.
     */
    private fun cancelContactRequest() {
        RetrofitClient.getInstance().cancelAdminContact(currentUserId)
            .enqueue(object : Callback<AdminChatCancelResponse> {
                override fun onResponse(call: Call<AdminChatCancelResponse>, response: Response<AdminChatCancelResponse>) {
                    if (response.isSuccessful && response.body() != null) {
                        val body = response.body()!!
                        // Removes every message id the server reports as deleted, and also every
                        // system message whose text starts with either contact-request prefix.
                        val delSet = body.deleted_ids.toSet()
                        messages.removeAll {
                            it.id in delSet || (it.sender_type == "system" &&
                                    (it.content.startsWith("🙋 طلب المستخدم") ||
                                     it.content.startsWith("🙋 User requested")))
                        }
                        adapter.notifyDataSetChanged()
                        tvEmpty.visibility = if (messages.isEmpty()) View.VISIBLE else View.GONE
                        // Uses the server permissions if returned; otherwise it keeps the local
                        // ones but marks the request as withdrawn with an empty note.
                        perms = body.permissions ?: perms.copy(contact_requested = false, contact_request_note = "")
                        applyPermissionsUi()
                        Toast.makeText(this@AdminMessagesActivity, getString(R.string.admin_withdraw_ok), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@AdminMessagesActivity, getString(R.string.admin_withdraw_fail), Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(call: Call<AdminChatCancelResponse>, t: Throwable) {
                    Toast.makeText(this@AdminMessagesActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Pre-fills the saved note. The same dialog sends a new request or updates an existing one,
     * and it adds a withdraw button only when a request already exists.
     */
    private fun showContactRequestDialog() {
        val et = EditText(this).apply {
            hint = getString(R.string.admin_req_reason_hint)
            setText(perms.contact_request_note)
            setPadding(40, 28, 40, 20)
        }
        val builder = AlertDialog.Builder(this)
            .setTitle(getString(R.string.admin_req_talk_btn))
            .setMessage(getString(R.string.admin_req_dialog_msg))
            .setView(et)
            .setPositiveButton(getString(if (perms.contact_requested) R.string.admin_req_update_btn else R.string.admin_req_send_btn)) { _, _ ->
                val note = et.text.toString().trim()
                // The note is trimmed and may be empty; it is sent as the request reason.
                RetrofitClient.getInstance().requestAdminContact(currentUserId, AdminChatContactRequest(note))
                    .enqueue(object : Callback<AdminChatContactResponse> {
                        override fun onResponse(call: Call<AdminChatContactResponse>, response: Response<AdminChatContactResponse>) {
                            if (response.isSuccessful && response.body() != null) {
                                val body = response.body()!!
                                // Marks the request as sent locally; if the server returns an
                                // empty note, the text the user typed is kept.
                                perms = perms.copy(contact_requested = true, contact_request_note = body.request_note.ifEmpty { note })
                                if (body.system_message != null) {
                                    val sm = body.system_message!!
                                    // The system message is added only if its id is not already in
                                    // the list, because the socket may have delivered it first.
                                    if (messages.none { it.id == sm.id }) {
                                        messages.add(sm); adapter.notifyItemInserted(messages.size - 1)
                                        recycler.scrollToPosition(messages.size - 1)
                                        tvEmpty.visibility = View.GONE
                                    }
                                }
                                applyPermissionsUi()
                                Toast.makeText(this@AdminMessagesActivity, getString(R.string.admin_req_sent_ok), Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(this@AdminMessagesActivity, getString(R.string.admin_req_send_fail), Toast.LENGTH_SHORT).show()
                            }
                        }
                        override fun onFailure(call: Call<AdminChatContactResponse>, t: Throwable) {
                            Toast.makeText(this@AdminMessagesActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                        }
                    })
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
        if (perms.contact_requested) {
            builder.setNeutralButton(getString(R.string.admin_req_withdraw_btn)) { _, _ -> cancelContactRequest() }
        }
        builder.show()
    }

    // ─── Message options (own-side delete / edit / copy / save image) ────

    private fun showMessageOptions(msg: AdminChatMessageItem) {
        // Labels and actions are filled in step, so the index of the tapped item selects the
        // matching action.
        val options = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()

        // (عرض) زر "سحب طلب التواصل" — رسالة النظام التي يطلبها المستخدم نفسه
        val isMineContactReq = msg.sender_type == "system" &&
                (msg.content.startsWith("🙋 طلب المستخدم") || msg.content.startsWith("🙋 User requested"))
        // Only system messages that start with one of the two contact-request prefixes offer
        // withdrawal.
        if (isMineContactReq) {
            options.add(getString(R.string.admin_menu_withdraw_perm))
            actions.add { confirmCancelContactRequest() }
        }
        // Copying is offered only when the message has non-blank text, so pure image or audio
        // messages skip it.
        if (msg.content.isNotBlank()) {
            options.add(getString(R.string.chat_menu_copy))
            actions.add { MediaDownloadHelper.copyText(this, msg.content) }
        }
        if (!msg.image_url.isNullOrBlank()) {
            options.add(getString(R.string.chat_menu_save_img))
            actions.add { MediaDownloadHelper.saveImage(this, msg.image_url) }
        }
        // Only user-typed text messages can be edited (admin perms allow)
        if (msg.sender_type == "user" && msg.message_type == "text" &&
            perms.admin_chat_enabled && perms.allow_text) {
            options.add(getString(R.string.admin_menu_edit_msg))
            actions.add { showEditDialog(msg) }
        }
        // حذف الرسالة من جهتي فقط
        options.add(getString(R.string.admin_menu_del_mine))
        actions.add { confirmDeleteOneSided(msg) }

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.chat_msg_options_title))
            .setItems(options.toTypedArray()) { _, idx -> actions[idx]() }
            .show()
    }

    /**
     * Sends the new text together with the user id. On success it updates the local copy from the
     * typed text and marks it edited; it does not read the response body.
     */
    private fun showEditDialog(msg: AdminChatMessageItem) {
        val et = EditText(this).apply {
            setText(msg.content); setSelection(msg.content.length); setPadding(40, 28, 40, 20)
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.admin_edit_msg_title))
            .setView(et)
            .setPositiveButton(getString(R.string.common_save)) { _, _ ->
                val newTxt = et.text.toString().trim()
                // A blank edit closes the dialog without sending anything.
                if (newTxt.isEmpty()) return@setPositiveButton
                RetrofitClient.getInstance().editAdminChatMessage(msg.id, AdminChatEditRequest(currentUserId, newTxt))
                    .enqueue(object : Callback<AdminChatSendResponse> {
                        override fun onResponse(call: Call<AdminChatSendResponse>, response: Response<AdminChatSendResponse>) {
                            if (!response.isSuccessful) {
                                Toast.makeText(this@AdminMessagesActivity, getString(R.string.admin_send_fail), Toast.LENGTH_SHORT).show()
                                return
                            }
                            // Local update of the edited message
                            val idx = messages.indexOfFirst { it.id == msg.id }
                            if (idx >= 0) {
                                val updated = messages[idx].copy(content = newTxt, is_edited = true)
                                messages[idx] = updated
                                adapter.notifyItemChanged(idx)
                            }
                        }
                        override fun onFailure(call: Call<AdminChatSendResponse>, t: Throwable) {
                            Toast.makeText(this@AdminMessagesActivity, getString(R.string.admin_send_fail), Toast.LENGTH_SHORT).show()
                        }
                    })
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }

    /**
     * Deletes the message on the server for this user's side only, then removes it locally by id
     * once the server succeeds.
     */
    private fun confirmDeleteOneSided(msg: AdminChatMessageItem) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.chat_del_msg_title))
            .setMessage(getString(R.string.admin_del_mine_msg))
            .setPositiveButton(getString(R.string.common_delete)) { _, _ ->
                RetrofitClient.getInstance().deleteAdminChatMessage(msg.id, currentUserId)
                    .enqueue(object : Callback<BaseResponse> {
                        override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                            if (!response.isSuccessful) {
                                Toast.makeText(this@AdminMessagesActivity, getString(R.string.common_error_msg, response.message()), Toast.LENGTH_SHORT).show()
                                return
                            }
                            // The index is found by id after the response, for the same reason as
                            // in the edit path.
                            val idx = messages.indexOfFirst { it.id == msg.id }
                            if (idx >= 0) {
                                messages.removeAt(idx)
                                adapter.notifyItemRemoved(idx)
                                tvEmpty.visibility = if (messages.isEmpty()) View.VISIBLE else View.GONE
                            }
                        }
                        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                            Toast.makeText(this@AdminMessagesActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                        }
                    })
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }

    // ─── Media / Image ────────────────────────────────────────────────────

    private fun showImagePickerMenu() {
        // Item 0 opens the camera and the other item opens the gallery.
        val options = arrayOf(getString(R.string.chat_pick_camera), getString(R.string.chat_pick_gallery))
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.admin_send_img_title))
            .setItems(options) { _, which ->
                if (which == 0) {
                    // With camera permission granted the camera opens at once; otherwise the
                    // launch is stored and run from the permission callback.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) launchCameraPhoto()
                    else { pendingCameraAction = { launchCameraPhoto() }; requestCameraPermLauncher.launch(Manifest.permission.CAMERA) }
                } else pickImageLauncher.launch("image/*")
            }.show()
    }

    /**
     * Creates a unique cache file and exposes it through a FileProvider URI, which the camera app
     * writes the photo into. The authority must match a provider declared for this package.
     */
    private fun launchCameraPhoto() {
        val file = File(cacheDir, "admin_cam_${System.currentTimeMillis()}.jpg")
        cameraPhotoUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        takePhotoLauncher.launch(cameraPhotoUri!!)
    }

    /**
     * Decodes the picked image and resizes it so its longer side is 1024 px, then re-encodes it as
     * JPEG at quality 82 and uploads it. On success the returned URL is sent as an image message
     * through sendPayload.
     */
    private fun uploadAndSendImage(uri: Uri) {
        try {
            val stream = contentResolver.openInputStream(uri)
            val bmp = BitmapFactory.decodeStream(stream); stream?.close()
            // Content that cannot be decoded as a bitmap is dropped without any message.
            if (bmp == null) return
            val maxSize = 1024; val w = bmp.width; val h = bmp.height; val r = w.toFloat() / h
            // With a 3000×2000 image r = 1.5, giving 1024×682. With 2000×3000, r ≈ 0.667, giving
            // 682×1024. A square image takes the second branch and becomes 1024×1024.
            val nw = if (w > h) maxSize else (maxSize * r).toInt(); val nh = if (w > h) (maxSize / r).toInt() else maxSize
            // maxOf(1, …) keeps both sides at least 1 px for extremely narrow images.
            val scaled = Bitmap.createScaledBitmap(bmp, maxOf(1, nw), maxOf(1, nh), true)
            val bytes = ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 82, it) }.toByteArray()
            val body = bytes.toRequestBody("image/jpeg".toMediaType(), 0, bytes.size)
            val part = MultipartBody.Part.createFormData("file", "admin_img.jpg", body)
            Toast.makeText(this, getString(R.string.chat_uploading_img), Toast.LENGTH_SHORT).show()
            RetrofitClient.getInstance().uploadImage(part).enqueue(object : Callback<UploadImageResponse> {
                override fun onResponse(call: Call<UploadImageResponse>, response: Response<UploadImageResponse>) {
                    if (response.isSuccessful && response.body() != null) {
                        val imageUrl = response.body()!!.image_url
                        sendPayload(AdminChatSendRequest(message_type = "image", content = "", image_url = imageUrl))
                    } else {
                        Toast.makeText(this@AdminMessagesActivity, getString(R.string.chat_img_upload_fail), Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(call: Call<UploadImageResponse>, t: Throwable) {
                    Toast.makeText(this@AdminMessagesActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                }
            })
        } catch (e: Exception) { Toast.makeText(this, getString(R.string.common_error_msg, e.message ?: ""), Toast.LENGTH_SHORT).show() }
    }

    // ─── Voice recording ──────────────────────────────────────────────────

    /**
     * يبدأ التسجيل. في وضع (holdMode=true) لا يظهر شريط التسجيل؛ يَبقى الـ layoutInput
     * ظاهراً ويظهر التلميح داخل layoutHoldRecHint.
     */
    private fun startVoiceRecording(holdMode: Boolean): Boolean {
        // Returns false without changes if a recording is already running, so a second start
        // cannot replace the active recorder.
        if (isRecording) return false
        return try {
            val outFile = File(cacheDir, "admin_voice_${System.currentTimeMillis()}.m4a")
            // The file is stored before prepare, so a failure below lets cancelVoiceRecording
            // delete whatever was created.
            audioOutputFile = outFile
            // Android 12 and later use the context-taking constructor; older versions use the
            // deprecated no-argument one.
            val mr = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()
            mediaRecorder = mr
            // Records from the microphone as AAC in an MPEG-4 container at 96 kbit/s and 44.1 kHz,
            // which matches the .m4a name and the audio/mp4 upload type.
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setAudioEncodingBitRate(96000)
            mr.setAudioSamplingRate(44100)
            mr.setOutputFile(outFile.absolutePath)
            mr.prepare(); mr.start()
            // The flags are set only after start succeeds; the timer, the hint and
            // applyPermissionsUi all read them.
            isRecording = true
            isHoldRecordingMode = holdMode
            isHoldCancelZone = false
            recordStartTimeMs = System.currentTimeMillis()

            // Hold mode keeps the input row and shows the hint strip; tap mode swaps the input row
            // for the fixed recording bar.
            if (holdMode) {
                layoutRecordingBar.visibility  = View.GONE
                layoutHoldRecHint.visibility   = View.VISIBLE
                updateHoldHintUi("0:00")
            } else {
                layoutHoldRecHint.visibility   = View.GONE
                // يختفي شريط الإدخال بأكمله ويظهر شريط التسجيل بدلاً منه
                layoutInput.visibility         = View.GONE
                layoutRecordingBar.visibility  = View.VISIBLE
            }
            // Starts the timer tick right away, so the first update does not wait 450 ms.
            mainHandler.post(recordTimerRunnable)
            true
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.chat_rec_start_err, e.message ?: ""), Toast.LENGTH_SHORT).show()
            // Cleanup after a failed start releases any recorder that was half set up and deletes
            // its file.
            cancelVoiceRecording(); false
        }
    }

    /**
     * Discards the current recording. Every step also works with no recorder, which lets onDestroy
     * and the failed-start path call it unconditionally.
     */
    private fun cancelVoiceRecording() {
        // The flags are cleared first, so the final applyPermissionsUi call shows the input row
        // again even after a tap-mode recording.
        isRecording = false
        isHoldRecordingMode = false
        isHoldCancelZone = false
        mainHandler.removeCallbacks(recordTimerRunnable)
        // stop can throw, for example when almost nothing was recorded; release still runs either
        // way.
        try { mediaRecorder?.stop() } catch (_: Exception) {}
        try { mediaRecorder?.release() } catch (_: Exception) {}
        mediaRecorder = null
        audioOutputFile?.delete(); audioOutputFile = null
        layoutRecordingBar.visibility = View.GONE
        layoutHoldRecHint.visibility  = View.GONE
        setSendBtnCancelHighlight(false)
        applyPermissionsUi()   // يُعيد layoutInput حسب الصلاحيات
    }

    /**
     * Ends a recording and uploads it if it passes the length and size checks. The upload response
     * then becomes an audio message sent through sendPayload.
     */
    private fun stopAndSendVoiceRecording() {
        if (!isRecording) return
        // The flags are cleared before any UI work, so the timer stops and applyPermissionsUi
        // below can show the input row again.
        isRecording = false
        isHoldRecordingMode = false
        isHoldCancelZone = false
        mainHandler.removeCallbacks(recordTimerRunnable)
        // احسب المدة (maxOf يمنع 0s)
        val elapsedMs = System.currentTimeMillis() - recordStartTimeMs
        // Whole seconds, with a floor of 1: 2700 ms gives 2 and 400 ms gives 1.
        val durationSec = maxOf(1, (elapsedMs / 1000).toInt())
        var stopOk = true
        // A failed stop marks the file as unusable, so it is deleted instead of uploaded.
        try { mediaRecorder?.stop() } catch (e: Exception) { stopOk = false }
        try { mediaRecorder?.release() } catch (_: Exception) {}
        mediaRecorder = null
        layoutRecordingBar.visibility = View.GONE
        layoutHoldRecHint.visibility  = View.GONE
        setSendBtnCancelHighlight(false)
        applyPermissionsUi()
        val file = audioOutputFile ?: return
        // From here on this method owns the file and clears the field, so a later cancel cannot
        // delete it during the upload.
        audioOutputFile = null
        // حد أدنى للمدة وحجم الملف
        if (stopOk && elapsedMs >= 350 && file.exists() && file.length() >= 512) {
            val body = file.asRequestBody("audio/mp4".toMediaType())
            val part = MultipartBody.Part.createFormData("file", "admin_voice.m4a", body)
            Toast.makeText(this, getString(R.string.chat_sending_audio), Toast.LENGTH_SHORT).show()
            RetrofitClient.getInstance().uploadChatAudio(part).enqueue(object : Callback<UploadAudioResponse> {
                override fun onResponse(call: Call<UploadAudioResponse>, response: Response<UploadAudioResponse>) {
                    // The local file is deleted as soon as the upload returns, whatever the
                    // outcome.
                    file.delete()
                    if (response.isSuccessful && response.body()?.audio_url != null) {
                        sendPayload(AdminChatSendRequest(
                            message_type    = "audio",
                            audio_url       = response.body()!!.audio_url,
                            audio_duration  = durationSec
                        ))
                    } else {
                        Toast.makeText(this@AdminMessagesActivity, getString(R.string.chat_audio_upload_fail), Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(call: Call<UploadAudioResponse>, t: Throwable) {
                    file.delete()
                    Toast.makeText(this@AdminMessagesActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                }
            })
        } else {
            file.delete()
            Toast.makeText(this, getString(R.string.chat_rec_too_short), Toast.LENGTH_SHORT).show()
        }
    }

    // ─── Calls ────────────────────────────────────────────────────────────

    private fun startAdminCall(isVideo: Boolean) {
        // The permissions are checked again at click time: the chat must be enabled and the chosen
        // call type allowed.
        if (!perms.admin_chat_enabled || !(if (isVideo) perms.allow_video_call else perms.allow_voice_call)) {
            Toast.makeText(this, getString(R.string.admin_call_unavailable), Toast.LENGTH_SHORT).show()
            return
        }
        // Opens the call screen as an outgoing call, with ADMIN_PEER_ID as both the peer id and
        // the conversation id and an empty avatar.
        startActivity(Intent(this, VoiceCallActivity::class.java).apply {
            putExtra("IS_INCOMING", false); putExtra("IS_VIDEO", isVideo)
            putExtra("PEER_ID", ADMIN_PEER_ID); putExtra("PEER_NAME", getString(R.string.admin_peer_name))
            putExtra("PEER_AVATAR", ""); putExtra("CONV_ID", ADMIN_PEER_ID)
        })
    }

    // ─── WebSocket ────────────────────────────────────────────────────────

    override fun onWebSocketEvent(event: String, data: JSONObject) {
        // Handles socket events for this chat; event names not listed here are ignored.
        when (event) {
            "admin_chat_deleted" -> {
                // If message_id is missing, the value -1 is used, and nothing is removed unless
                // some message has that id.
                val id = data.optInt("message_id", -1)
                val ix = messages.indexOfFirst { it.id == id }
                if (ix >= 0) { messages.removeAt(ix); adapter.notifyItemRemoved(ix)
                    tvEmpty.visibility = if (messages.isEmpty()) View.VISIBLE else View.GONE }
            }

            "admin_chat_perms" -> {
                // A permissions event replaces the whole object, not single fields, and then
                // redraws the UI.
                val p = data.optJSONObject("permissions") ?: return
                perms = gson.fromJson(p.toString(), AdminChatPerms::class.java)
                applyPermissionsUi()
            }

            "admin_chat_edited" -> {
                // The edited message replaces the stored copy in full, and only if a message with
                // that id is already in the list.
                val m = data.optJSONObject("message") ?: return
                val edited = gson.fromJson(m.toString(), AdminChatMessageItem::class.java)
                val idx = messages.indexOfFirst { it.id == edited.id }
                if (idx >= 0) { messages[idx] = edited; adapter.notifyItemChanged(idx) }
            }

            "admin_chat_message" -> {
                // An incoming message may carry new permissions; these are applied before the
                // message is inserted.
                data.optJSONObject("permissions")?.let {
                    perms = gson.fromJson(it.toString(), AdminChatPerms::class.java)
                    applyPermissionsUi()
                }
                val m = data.optJSONObject("message") ?: return
                val newMsg = gson.fromJson(m.toString(), AdminChatMessageItem::class.java)
                // Works as an upsert: a new id is appended and scrolled to, while a known id
                // replaces the stored entry in place.
                val existingIndex = messages.indexOfFirst { it.id == newMsg.id }
                if (existingIndex == -1) {
                    messages.add(newMsg)
                    adapter.notifyItemInserted(messages.size - 1)
                    recycler.scrollToPosition(messages.size - 1)
                } else {
                    messages[existingIndex] = newMsg
                    adapter.notifyItemChanged(existingIndex)
                }
                tvEmpty.visibility = View.GONE

                // نُؤشّر "مقروء" فقط إذا كانت الشاشة مفتوحة فعلاً (isScreenOpen).
                if (isScreenOpen) {
                    RetrofitClient.getInstance().markAdminChatRead(currentUserId)
                        .enqueue(object : Callback<BaseResponse> {
                            override fun onResponse(c: Call<BaseResponse>, r: Response<BaseResponse>) {}
                            override fun onFailure(c: Call<BaseResponse>, t: Throwable) {}
                        })
                }
            }

            "ws_open" -> loadThread()
        }
    }

    companion object {
        /**
         * Passed as both the peer id and the conversation id when starting an admin call.
         */
        const val ADMIN_PEER_ID = -100

        /**
         * Shared across instances and threads. Volatile makes a write from one thread visible to
         * reads on another. It is set by this activity's lifecycle and read in the
         * incoming-message handler.
         */
        @Volatile
        var isScreenOpen: Boolean = false
    }
}
