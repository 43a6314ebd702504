/*
 * Robolectric tests that drive the support thread, the admin-broadcast details screen and the
 * legacy inbox screens, then check both what the rows show and what the server holds. Each test
 * signs in before it opens a screen. It opens screens through open(), so their controllers collect
 * in screens for tearDown. When a test needs the staff's side, it calls staff() before the action
 * whose socket event it awaits. Server changes go through /_test/admin endpoints and reach open
 * screens live over the socket manager, which setUp resets. Because loads and pushes are
 * asynchronous, assertions on them poll with waitUntil instead of checking once.
 */
package com.alvitra.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.URL
import java.time.Duration

/**
 * The support chat with the platform's staff, an admin broadcast and its replies, and the legacy message
 * inbox, run from the app's screens against the stand-in server. Sara (1) has a support thread of three messages
 * (admin 1, hers 2, admin 3, the last unread) and admin message 1 open for replies. The staff is the server's
 * /_test/admin/... controls and a socket of its own at /ws/user/-100.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class SupportChatJobsTest {

    /**
     * Every controller opened through open() is added here so tearDown can pause, stop and destroy
     * it.
     */
    private val screens = mutableListOf<ActivityController<*>>()
    /**
     * Stays null unless a test calls staff(), so tearDown closes a socket only when one was
     * opened.
     */
    private var staff: PeerSocket? = null
    private val app get() = appContext as Application

    @Before
    fun setUp() {
        // Listeners are cleared and only the application re-added, so screens from an earlier test
        // no longer receive socket events. The static call and screen flags are reset so a value
        // left by an earlier test can't steer this one.
        startFresh()
        AndroidxStartup.runInitializationProvider()
        SelaWebSocketManager.listeners.clear()
        SelaWebSocketManager.addListener(appContext as SelaApp)
        VoiceCallActivity.isCallActive = false
        AdminMessagesActivity.isScreenOpen = false
    }

    @After
    fun tearDown() {
        // Screens are wound down before the staff socket closes and before the manager
        // disconnects. runCatching keeps one screen that fails to stop from skipping the rest.
        settleCalls()
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        staff?.close()
        SelaWebSocketManager.disconnect()
    }

    private fun signIn() {
        // The registered language is set to "en" to match the @Config qualifier, so the strings
        // built by s() match what the screens show.
        TestServer.signIn("sara@example.com", "Sara12345")
        LocaleHelper.setRegisteredUserLang(appContext, "en")
    }

    /**
     * Opens a socket as user -100, the id the call tests expect as PEER_ID, and records it for
     * tearDown.
     */
    private fun staff() = PeerSocket(-100).also { staff = it }
    /**
     * Builds a controller from the class and intent, then hands it to the overload below.
     */
    private fun <A : Activity> open(cls: Class<A>, intent: Intent = Intent(appContext, cls)) = open(Robolectric.buildActivity(cls, intent))
    /**
     * setup() drives create, start and resume before returning the activity, so the screen is on
     * screen and loading when the test continues.
     */
    private fun <A : Activity> open(c: ActivityController<A>): A = c.also { screens += it }.setup().get()

    /** The support thread as the drawer and the feed's banner open it, once loaded and live. */
    private fun thread(intent: Intent = Intent(appContext, AdminMessagesActivity::class.java)): AdminMessagesActivity {
        val a = open(AdminMessagesActivity::class.java, intent)
        // Waits for both rows and a connected socket, because later steps rely on events pushed
        // live to the open screen.
        waitUntil(what = "thread") { a.rows().isNotEmpty() && SelaWebSocketManager.isConnected() }
        return a
    }

    private fun s(id: Int, vararg args: Any) = appContext.getString(id, *args)
    private fun toast(text: String) = waitUntil(what = "toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * A hidden view reads as "", so joining the bubble text and the system-card text in body()
     * yields only the one that is shown.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).let { if (it.isShown) it.text.toString() else "" }

    /** Lays a list out on a tall screen and returns its rows. */
    private fun RecyclerView.rows(): List<View> {
        // A RecyclerView only attaches the rows that fit, so a fixed 1080×6000 layout makes every
        // row of these short threads a child. For example, eight voice rows plus the three seeded
        // ones all fit.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 6000)
        return (0 until childCount).map { getChildAt(it) }
    }
    private fun AdminMessagesActivity.rows() = findViewById<RecyclerView>(R.id.recyclerAdminMessages).rows()
    /** What a row of the thread reads: the bubble's text, or a system card's. */
    private fun View.body() = text(R.id.tvAcContent) + text(R.id.tvAcSystemText)
    private fun AdminMessagesActivity.texts() = rows().map { it.body() }
    /**
     * Throws NoSuchElementException when no row reads the given text, which fails the test at that
     * point.
     */
    private fun AdminMessagesActivity.row(text: String) = rows().first { it.body() == text }
    private fun AdminMessagesActivity.write(text: String) {
        // Does not wait: callers poll the server or the rows for the result.
        findViewById<EditText>(R.id.etAcMessage).setText(text)
        findViewById<View>(R.id.btnAcSend).performClick()
    }
    private fun AdminMessagesActivity.menu(itemId: Int) {
        // Idling the main looper runs whatever the menu handler posted before the caller asserts.
        findViewById<MaterialToolbar>(R.id.toolbarAdminChat).menu.performIdentifierAction(itemId, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Returns [voice call shown, video call shown], in that order.
     */
    private fun AdminMessagesActivity.menuShown() =
        findViewById<MaterialToolbar>(R.id.toolbarAdminChat).menu.let { m -> listOf(R.id.action_admin_voice_call, R.id.action_admin_video_call).map { m.findItem(it).isVisible } }

    /**
     * Only the latest dialog is inspected, so every helper below acts on whichever dialog opened
     * most recently.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun options() = dialog().listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
    private fun pick(text: String) {
        // Clicks the option by the position of its label in the dialog's list, then idles the
        // looper so the choice takes effect.
        val i = options().indexOf(text)
        dialog().listView.performItemClick(null, i, i.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun confirm(which: Int = DialogInterface.BUTTON_POSITIVE, typed: String? = null) {
        val d = dialog()
        // When text is given, it goes into the first EditText found in the dialog's view tree
        // before the button is pressed.
        typed?.let { t -> d.window!!.decorView.allViews().filterIsInstance<EditText>().first().setText(t) }
        d.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun View.touch(action: Int) {
        val t = SystemClock.uptimeMillis()
        // One event at the view's centre with equal down and event times; the looper is idled so
        // posted handlers run.
        dispatchTouchEvent(MotionEvent.obtain(t, t, action, width / 2f, height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The thread as the server holds it (the staff's view, with the messages hidden on Sara's side). */
    private fun server() = TestServer.json("GET", "/_test/admin/chat/1")
    /**
     * Messages come in the server's order, so index 1 is the user's own message in the seeded
     * thread.
     */
    private fun serverMessages() = server().getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun perms(json: String) = TestServer.call("POST", "/_test/admin/chat/1/perms", json)

    // ---------------------------------------------------------------- the support chat
    @Test
    fun feedBannerOpensTheThreadWhereMessagesGoBothWaysWithReadMarks() {
        signIn()
        val staff = staff()
        val home = open(HomeActivity::class.java)
        waitUntil(what = "admin chat banner") { home.visible(R.id.cardAdminChatBanner) }
        // One unread message in the badge: the last staff message of the seeded thread.
        assertEquals(s(R.string.drawer_admin_chat_cnt, 1), home.text(R.id.tvAdminChatUnreadBadge))
        home.findViewById<View>(R.id.cardAdminChatBanner).performClick()
        // The activity is built from the intent the banner click actually started, so the test
        // checks the extras the banner passes.
        val c = Robolectric.buildActivity(AdminMessagesActivity::class.java, nextStarted(AdminMessagesActivity::class.java))
        val a = open(c)
        waitUntil(what = "thread") { a.rows().size == 3 && SelaWebSocketManager.isConnected() }
        val (admin, me) = s(R.string.admin_short_badge) to s(R.string.chat_sender_me)
        assertEquals(listOf(admin, me, admin), a.rows().map { it.text(R.id.tvAcSender) })
        assertEquals("أهلاً بك", a.rows()[0].text(R.id.tvAcTitle))
        assertEquals("✓✓ " + s(R.string.admin_msg_read), a.rows()[1].text(R.id.tvAcRead))
        assertEquals(s(R.string.admin_sub_avail, listOf(R.string.admin_perm_text, R.string.admin_perm_voice, R.string.admin_perm_media).joinToString(" • ") { s(it) }), a.findViewById<MaterialToolbar>(R.id.toolbarAdminChat).subtitle)
        // Opening the thread marks every message read on the server.
        assertTrue(serverMessages().all { it.getBoolean("is_read_by_user") })

        a.write("I can't upload a photo")
        // The staff socket receives the new message as an admin_chat_message event, carrying the
        // same content.
        assertEquals("I can't upload a photo", staff.await("admin_chat_message").getJSONObject("message").getString("content"))
        waitUntil(what = "my message") { a.texts().last() == "I can't upload a photo" }
        // A single check mark while the staff has not read it yet.
        assertEquals("✓", a.rows().last().text(R.id.tvAcRead))
        assertEquals("", a.text(R.id.etAcMessage))

        // The staff answers: it arrives live and, the screen being open, is marked read at once.
        TestServer.call("POST", "/_test/admin/chat/1/send", """{"content":"Try again now"}""")
        waitUntil(what = "staff reply") { a.texts().last() == "Try again now" }
        waitUntil(what = "read on the server") { serverMessages().last().getBoolean("is_read_by_user") }
        c.pause().resume()   // back on screen, the thread reloads: the staff has read mine
        // Row 3 is the fourth row, the message sent above; after the reload it carries the double
        // read mark.
        waitUntil(what = "read mark") { a.rows()[3].text(R.id.tvAcRead) == "✓✓ " + s(R.string.admin_msg_read) }
    }

    @Test
    fun myTextIsEditedAndDeletedOnMySideAndTheStaffsEditsAndDeletionsArriveLive() {
        signIn()
        val a = thread()
        a.row("حسابك موثّق الآن ✅").findViewById<View>(R.id.acBubble).performLongClick()
        // A staff message offers copy and delete-for-me only.
        assertEquals(listOf(s(R.string.chat_menu_copy), s(R.string.admin_menu_del_mine)), options())   // not mine: no edit
        dialog().dismiss()

        a.row("شكراً! لدي سؤال عن التوثيق").findViewById<View>(R.id.acBubble).performLongClick()
        pick(s(R.string.admin_menu_edit_msg))
        confirm(typed = "A question about verification")
        // Index 1 is the user's own message, edited in place on the server.
        waitUntil(what = "edit on the server") { serverMessages()[1].getString("content") == "A question about verification" }
        assertTrue(serverMessages()[1].getBoolean("is_edited"))
        waitUntil(what = "edited row") { a.row("A question about verification").text(R.id.tvAcEdited) == s(R.string.common_edited_m_tag) }

        a.row("A question about verification").findViewById<View>(R.id.acBubble).performLongClick()
        pick(s(R.string.admin_menu_del_mine))
        confirm()
        // Three rows become two once the message is hidden for the user.
        waitUntil(what = "row removed") { a.rows().size == 2 }
        assertTrue(serverMessages()[1].getBoolean("hidden_for_user"))   // gone on my side only

        // The staff edits message 3 through its endpoint; the change and the edited tag reach the
        // open screen live.
        TestServer.call("PUT", "/_test/admin/chat/messages/3", """{"content":"Your account is verified"}""")
        waitUntil(what = "staff edit") { a.texts().last() == "Your account is verified" }
        assertEquals(s(R.string.common_edited_m_tag), a.rows().last().text(R.id.tvAcEdited))
        TestServer.call("DELETE", "/_test/admin/chat/messages/1")
        // With message 2 hidden and message 1 deleted, only the edited message 3 is left.
        waitUntil(what = "staff deletion") { a.texts() == listOf("Your account is verified") }
    }

    @Test
    fun aPhotoFromTheGalleryAndAVoiceNoteAreUploadedSentAndPlayed() {
        signIn()
        // Granted up front so recording starts without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = thread()
        a.findViewById<View>(R.id.btnAcPickImage).performClick()
        assertEquals(listOf(s(R.string.chat_pick_camera), s(R.string.chat_pick_gallery)), options())
        pick(s(R.string.chat_pick_gallery))
        // Copies an image served by the test server into the cache dir, to act as the file chosen
        // from the gallery.
        val photo = File(a.cacheDir, "pick.png").apply { writeBytes(URL(TestServer.url + "/uploads/post-match.png").readBytes()) }
        // Answers the gallery request the screen started with RESULT_OK and the file's URI, as a
        // picker would.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitUntil(what = "photo message") { serverMessages().last().getString("message_type") == "image" }
        // The uploaded image can be downloaded again from the URL the server stored.
        assertTrue(URL(serverMessages().last().getString("image_url")).readBytes().isNotEmpty())
        waitUntil(what = "photo row") { a.rows().last().findViewById<View>(R.id.imgAcImage).isShown }

        val mic = a.findViewById<View>(R.id.btnAcRecordAudio)
        mic.touch(MotionEvent.ACTION_DOWN); mic.touch(MotionEvent.ACTION_UP)   // a tap: the fixed recording bar
        assertTrue(a.visible(R.id.layoutAcRecordingBar) && !a.visible(R.id.layoutAcInput))
        // What the recorder would have written (Robolectric's MediaRecorder writes nothing).
        val recorder = AdminMessagesActivity::class.java.getDeclaredField("mediaRecorder").apply { isAccessible = true }.get(a) as MediaRecorder
        // The private recorder is reached by reflection, and its output file gets 3000 bytes of
        // value 1.
        File(shadowOf(recorder).outputPath).writeBytes(ByteArray(3000) { 1 })
        // Half a second passes between starting and sending, and the server then stores a duration
        // of 1.
        Thread.sleep(500)
        a.findViewById<View>(R.id.btnAcSendRec).performClick()
        waitUntil(what = "voice message") { serverMessages().last().getString("message_type") == "audio" }
        val m = serverMessages().last()
        assertEquals(1, m.getInt("audio_duration"))
        // The stored audio is exactly the 3000 bytes written above.
        assertEquals(3000, URL(m.getString("audio_url")).readBytes().size)
        // The duration of 1 second is shown as 0:01.
        waitUntil(what = "voice row") { a.rows().last().text(R.id.tvAcAudioDuration) == "0:01" }
        assertTrue(a.visible(R.id.layoutAcInput))
        // Registers a 1000 ms clip under the message's URL, so the shadow player can prepare and
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m.getString("audio_url")), ShadowMediaPlayer.MediaInfo(1000, 0))
        a.rows().last().findViewById<View>(R.id.btnAcAudioPlayPause).performClick()
        waitUntil(what = "playing") { a.rows().last().text(R.id.btnAcAudioPlayPause) == "⏸" }
    }

    @Test
    fun voiceMessagesShowTheirProgressInTheirOwnRowsOnly() {
        signIn()
        (1..8).forEach { i ->
            TestServer.call("POST", "/_test/admin/chat/1/send", """{"message_type":"audio","audio_url":"/uploads/a$i.m4a","audio_duration":10}""")
            // The player gets the absolute URL, so the media info is registered under server URL
            // plus path.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestServer.url + "/uploads/a$i.m4a"), ShadowMediaPlayer.MediaInfo(10000, 0))
        }
        val a = thread()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerAdminMessages)
        // Keeps only rows whose audio layout is shown, so the three seeded text rows drop out; the
        // list is laid out again on each call.
        val voice = { rv.rows().filter { it.findViewById<View>(R.id.layoutAcAudio).isShown } }
        val shown = { row: View -> listOf(row.text(R.id.btnAcAudioPlayPause), row.text(R.id.tvAcAudioDuration)) }
        waitUntil(what = "voice rows") { voice().size == 8 }
        voice()[7].findViewById<View>(R.id.btnAcAudioPlayPause).performClick()
        waitUntil(what = "playing") { shown(voice()[7])[0] == "⏸" }
        // One second of looper time advances the playing row's progress to 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(listOf("⏸", "0:01"), shown(voice()[7]))
        // Scrolled on a short screen until the playing row's holder shows another voice message: that row keeps its own length.
        val holder = rv.findContainingViewHolder(voice()[7])!!
        val playing = holder.adapterPosition
        // A 300 px viewport attaches only a few rows, so scrolling recycles holders.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 300)
        // Moved means the holder is attached again, bound to a different position, and showing a
        // voice message.
        val moved = { holder.itemView.parent != null && holder.adapterPosition != playing && holder.itemView.findViewById<View>(R.id.layoutAcAudio).isShown }
        // Up to 120 steps of 40 px, stopping as soon as the holder is moved; going back up covers
        // the case where it is reused above rather than below.
        repeat(120) { n -> if (!moved()) rv.scrollBy(0, if (n < 60) 40 else -40) }   // down to the end, then back up
        assertTrue(moved())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // Another second later, the reused holder still shows its own message as stopped at full
        // length, not the progress of the one playing.
        assertEquals(listOf("▶", "0:10"), shown(holder.itemView))
    }

    @Test
    fun aContactRequestWithANoteIsSentAndWithdrawn() {
        signIn()
        val a = thread()
        // Before any request, the bar shows the need-to-talk status.
        assertEquals(s(R.string.admin_need_talk_status), a.text(R.id.tvAcContactStatus))
        a.findViewById<View>(R.id.btnAcRequestContact).performClick()
        // The request dialog takes the note typed into its field.
        confirm(typed = "About my payout")
        val notice = "🙋 User requested contact with the admin: About my payout"
        waitUntil(what = "request notice") { a.texts().last() == notice }
        toast(s(R.string.admin_req_sent_ok))
        assertEquals(s(R.string.admin_req_sent_status), a.text(R.id.tvAcContactStatus))
        assertEquals(s(R.string.admin_req_withdraw_btn), a.text(R.id.btnAcRequestContact))
        // The server records both the request flag and the note in the thread's permissions.
        server().getJSONObject("permissions").let { assertTrue(it.getBoolean("contact_requested")); assertEquals("About my payout", it.getString("contact_request_note")) }

        a.findViewById<View>(R.id.btnAcRequestContact).performClick()   // asks first, then withdraws
        confirm()
        toast(s(R.string.admin_withdraw_ok))
        // Withdrawing also removes the request notice from the thread.
        assertFalse(notice in a.texts())
        assertEquals(s(R.string.admin_need_talk_status), a.text(R.id.tvAcContactStatus))
        assertFalse(server().getJSONObject("permissions").getBoolean("contact_requested"))
        // The server still holds the three seeded messages, so the notice is not stored among
        // them.
        assertEquals(3, serverMessages().size)
    }

    @Test
    fun permissionsPushedByTheStaffChangeWhatTheUserMaySend() {
        signIn()
        val a = thread()
        // With default permissions, all four input controls are visible and both call items are
        // hidden.
        assertTrue(listOf(R.id.btnAcPickImage, R.id.btnAcRecordAudio, R.id.etAcMessage, R.id.btnAcSend).all { a.visible(it) })
        assertEquals(listOf(false, false), a.menuShown())

        // Permissions changed on the server are pushed live to the open thread.
        perms("""{"allow_text":false,"allow_voice_msg":false,"allow_media":false}""")
        waitUntil(what = "read-only") { a.visible(R.id.tvAcLockedNotice) }
        assertEquals(s(R.string.admin_readonly_msg), a.text(R.id.tvAcLockedNotice))
        assertFalse(a.visible(R.id.layoutAcInput))
        // Disabling the whole chat replaces the read-only notice and hides the contact bar.
        perms("""{"admin_chat_enabled":false}""")
        waitUntil(what = "paused") { a.text(R.id.tvAcLockedNotice) == s(R.string.admin_disabled_msg) }
        assertEquals(s(R.string.admin_sub_paused), a.findViewById<MaterialToolbar>(R.id.toolbarAdminChat).subtitle)
        assertFalse(a.visible(R.id.layoutAcContactBar))

        // A staff message may carry new permissions: text and voice calls again, nothing else.
        TestServer.call("POST", "/_test/admin/chat/1/send",
            """{"content":"You can write again","permissions":{"admin_chat_enabled":true,"allow_text":true,"allow_voice_call":true}}""")
        waitUntil(what = "message with permissions") { a.texts().last() == "You can write again" && a.visible(R.id.layoutAcInput) }
        // Media and voice stay off because the earlier push turned them off and this message does
        // not turn them back on.
        assertEquals(listOf(false, false, true, true), listOf(R.id.btnAcPickImage, R.id.btnAcRecordAudio, R.id.etAcMessage, R.id.btnAcSend).map { a.visible(it) })
        // Only the voice-call item appears, matching allow_voice_call.
        assertEquals(listOf(true, false), a.menuShown())
    }

    @Test
    fun theStaffCallsTheUserAndTheUserCallsTheStaffWherePermitted() {
        // Set before the thread opens, so the first load already allows voice calls.
        perms("""{"allow_voice_call":true}""")
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val staff = staff()
        val a = thread()
        // A minimal SDP offer, passed through unchanged to the call screen.
        val sdp = "v=0\r\no=- 42 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\n"
        staff.send("call_offer", "to_user_id" to 1, "call_type" to "video", "sdp" to sdp)   // video calls are not allowed
        // A video offer is refused on the socket with the reason "disabled".
        staff.await("call_rejected") { it.getString("reason") == "disabled" }
        staff.send("call_offer", "to_user_id" to 1, "call_type" to "audio", "sdp" to sdp)
        // An audio offer starts the call screen as an incoming audio call.
        val incoming = nextStarted(VoiceCallActivity::class.java)
        assertTrue(incoming.getBooleanExtra("IS_INCOMING", false) && !incoming.getBooleanExtra("IS_VIDEO", true))
        assertEquals(-100, incoming.getIntExtra("PEER_ID", 0))
        assertEquals(sdp, incoming.getStringExtra("OFFER_SDP"))

        a.menu(R.id.action_admin_video_call)
        // The video item only shows a toast and starts nothing.
        assertEquals(s(R.string.admin_call_unavailable), ShadowToast.getTextOfLatestToast())
        a.menu(R.id.action_admin_voice_call)
        val out = nextStarted(VoiceCallActivity::class.java)
        // Both the peer and the conversation id are the staff's -100.
        assertEquals(listOf(-100, -100), listOf(out.getIntExtra("PEER_ID", 0), out.getIntExtra("CONV_ID", 0)))
        assertEquals(s(R.string.admin_peer_name), out.getStringExtra("PEER_NAME"))
        assertFalse(out.getBooleanExtra("IS_VIDEO", true) || out.getBooleanExtra("IS_INCOMING", true))
        // Opening the outgoing call screen sends the staff a call_offer from user 1.
        val call = open(VoiceCallActivity::class.java, out)
        assertEquals(1, staff.await("call_offer").getInt("from_user_id"))
        call.findViewById<View>(R.id.btnHangupCall).performClick()
        // Hanging up sends call_end to the staff.
        staff.await("call_end") { it.getInt("from_user_id") == 1 }
    }

    @Test
    fun anEmptyMessageIsNotSentAndASendTheServerRefusesShowsItsReason() {
        // Nobody signed in: the screen closes at once (as Android then runs it: onCreate, then onDestroy).
        Robolectric.buildActivity(AdminMessagesActivity::class.java).create().also { assertTrue(it.get().isFinishing) }.destroy()
        signIn()
        val a = thread()
        a.write("   ")
        // A message of only spaces is not sent, so the server still holds three.
        assertEquals(3, serverMessages().size)
        // The socket drops, and meanwhile the staff stops text messages: the server refuses, the thread reloads.
        SelaWebSocketManager.disconnect()
        perms("""{"allow_text":false}""")
        a.write("Still there?")
        // The toast carries the server's reason for the refusal.
        toast("This kind of message isn't allowed in this chat")
        // The reload brings the read-only state, so the text field disappears.
        waitUntil(what = "read-only after reload") { !a.visible(R.id.etAcMessage) }
        // The refused text was not stored.
        assertEquals(3, serverMessages().size)
    }

    // ---------------------------------------------------------------- an admin broadcast and its replies
    /** The details screen from the intent NotificationsActivity builds for a notification row. */
    private fun broadcastDetails(adminMessageId: Int): NotificationDetailsActivity {
        // Picks the notification row that points at the broadcast; first() throws if the server
        // has none.
        val n = TestServer.json("GET", "/api/notifications/1").getJSONArray("notifications").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .first { it.optInt("admin_message_id") == adminMessageId }
        // The extras mirror those the notification list passes, so the screen is opened as a tap
        // would open it.
        val intent = Intent(appContext, NotificationDetailsActivity::class.java).putExtra("NOTIF_ID", n.getInt("id"))
            .putExtra("NOTIF_MESSAGE", n.getString("message")).putExtra("NOTIF_TYPE", n.getString("type"))
            .putExtra("NOTIF_TIME", n.getString("created_at")).putExtra("NOTIF_ADMIN_MSG_ID", adminMessageId)
        val d = open(NotificationDetailsActivity::class.java, intent)
        // The type line gains its 📩 prefix once the broadcast has loaded.
        waitUntil(what = "broadcast") { d.text(R.id.tvDetailsType).startsWith("📩") }
        return d
    }

    @Test
    fun anAdminBroadcastIsReadAndRepliedTo() {
        signIn()
        // Creates a broadcast to user 1 that allows replies and returns its id.
        val id = TestServer.json("POST", "/_test/admin/messages",
            """{"user_id":1,"title":"New payout rules","body":"Payouts now take two days.","allow_reply":true}""").getInt("id")
        // The staff reply exists before the screen opens, so it comes first in the history.
        TestServer.call("POST", "/_test/admin/messages/$id/reply", """{"body":"Ask us anything"}""")
        val d = broadcastDetails(id)
        assertEquals("📩 New payout rules", d.text(R.id.tvDetailsType))
        assertEquals("Payouts now take two days.", d.text(R.id.tvDetailsMessage))
        assertEquals(s(R.string.notif_from_admin), d.text(R.id.tvDetailsActor))
        assertTrue(d.visible(R.id.layoutAdminReplyBox) && !d.visible(R.id.tvAdminReplyClosed))
        d.findViewById<EditText>(R.id.etAdminReply).setText("Even for points?")
        d.findViewById<View>(R.id.btnSendAdminReply).performClick()
        toast(s(R.string.notif_reply_admin_ok))
        // The history is a header, then one bullet per reply, oldest first, each labelled with its
        // author.
        val history = "${s(R.string.notif_replies_hdr)}\n• ${s(R.string.notif_admin_label)}: Ask us anything\n• ${s(R.string.notif_you_label)}: Even for points?"
        waitUntil(what = "reply history") { d.text(R.id.tvAdminReplies) == history }
        // The field is cleared after a successful send.
        assertEquals("", d.text(R.id.etAdminReply))
    }

    @Test
    fun anEmptyReplyIsRefusedAndRepliesCloseWhenTheServerSaysSo() {
        signIn()
        val d = broadcastDetails(1)
        d.findViewById<View>(R.id.btnSendAdminReply).performClick()
        // An empty reply is refused on the device, with a toast and no request.
        assertEquals(s(R.string.notif_write_reply_first), ShadowToast.getTextOfLatestToast())
        TestServer.call("POST", "/_test/admin/messages/1/reply", """{"allow_reply":false}""")   // closed meanwhile
        d.findViewById<EditText>(R.id.etAdminReply).setText("Hello?")
        d.findViewById<View>(R.id.btnSendAdminReply).performClick()
        toast(s(R.string.notif_reply_admin_fail))
        // On failure the typed reply stays in the field.
        assertEquals("Hello?", d.text(R.id.etAdminReply))
        val again = broadcastDetails(1)
        // Opened again, the screen shows replies as closed and hides the reply box.
        assertTrue(again.visible(R.id.tvAdminReplyClosed) && !again.visible(R.id.layoutAdminReplyBox))
        // The refused reply was not stored.
        assertEquals(0, TestServer.json("GET", "/api/admin-messages/1?user_id=1").getJSONArray("replies").length())
    }

    // ---------------------------------------------------------------- the legacy inbox (started by its intent)
    private fun inbox() = TestServer.json("GET", "/api/messages/1").getJSONArray("messages")

    @Test
    fun theInboxListsMarksReadOpensAndDeletesAMessage() {
        // A message from user 2 is put on the server before sign-in, so the list loads it.
        TestServer.call("POST", "/api/messages/send", """{"sender_id":2,"receiver_id":1,"content":"See you at the match"}""")
        signIn()
        val list = open(MessagesActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.recyclerMessages)
        waitUntil(what = "inbox") { rv.rows().size == 1 }
        val row = rv.rows()[0]
        assertEquals(listOf("Omar Haddad", "See you at the match"), listOf(row.text(R.id.tvMsgSender), row.text(R.id.tvMsgPreview)))
        // The row still shows the unread dot while the server is marked read in the background.
        assertTrue(row.findViewById<View>(R.id.msgUnreadDot).isShown)
        waitUntil(what = "marked read") { TestServer.json("GET", "/api/messages/1/unread-count").getInt("unread_count") == 0 }

        row.performClick()
        // The details screen is built from the intent the row click started.
        val details = open(MessageDetailsActivity::class.java, nextStarted(MessageDetailsActivity::class.java))
        assertEquals(s(R.string.common_from_fmt, "Omar Haddad"), details.text(R.id.tvMsgDetailsSender))
        assertEquals("See you at the match", details.text(R.id.tvMsgDetailsContent))
        details.findViewById<View>(R.id.btnDeleteMessage).performClick()
        toast(s(R.string.msg_deleted_ok))
        // A successful delete closes the details screen, and the inbox is then empty on the
        // server.
        assertTrue(details.isFinishing)
        assertEquals(0, inbox().length())
    }

    @Test
    fun anEmptyInboxSaysSoAndDeletingAMessageAlreadyGoneFails() {
        signIn()
        val list = open(MessagesActivity::class.java)
        waitUntil(what = "empty inbox") { list.visible(R.id.tvEmptyMessages) }
        assertEquals(s(R.string.msg_empty), list.text(R.id.tvEmptyMessages))
        // Message 99 is not on the server, so deleting it fails.
        val gone = Intent(appContext, MessageDetailsActivity::class.java).putExtra("MSG_ID", 99)
            .putExtra("MSG_SENDER", "Omar Haddad").putExtra("MSG_CONTENT", "old").putExtra("MSG_TIME", "")
        val d = open(MessageDetailsActivity::class.java, gone)
        d.findViewById<View>(R.id.btnDeleteMessage).performClick()
        toast(s(R.string.msg_del_fail))
        // On failure the details screen stays open.
        assertFalse(d.isFinishing)
    }
}
