/*
 * Drives the live-room lobby and room screens under Robolectric against the test server, while the
 * other users act through direct TestServer HTTP calls and, for WebRTC signalling, through their
 * own PeerSocket. Each test signs in as user 1 and opens screens through open(), which records
 * every controller so tearDown can take it through pause, stop and destroy. Asynchronous results
 * are awaited with waitUntil rather than timed. Assertions compare what a screen shows with what
 * the server stored, read back through details() and member(). tearDown waits for the shared
 * OkHttp client to go idle before closing sockets.
 */
package com.alvitra.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.allViews
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.navigation.NavigationView
import okhttp3.OkHttpClient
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.time.Duration

/** The next WebRTC signal of this kind the app sent this user through the server. */
private fun PeerSocket.signal(kind: String, purpose: String) =
    await("live_webrtc_signal") { it.optString("signal_type") == kind && it.optString("purpose") == purpose }

/**
 * The live-room lobby (LiveRoomsActivity) and the room itself (LiveRoomActivity on LiveWebRtcManager and the
 * org.webrtc stand-in), run from the app's screens against the stand-in server. The app is Sara (1); Omar (2) hosts room 1
 * with Lina (3) listening, her hand raised. Other users act through plain HTTP calls and, for signalling, their own socket.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class LiveJobsTest {
    /**
     * Every activity built through open() is added here, so tearDown can drive it out of its
     * lifecycle; activities built directly with Robolectric.buildActivity are not tracked.
     */
    private val screens = mutableListOf<ActivityController<*>>()
    /**
     * Each PeerSocket made by peer() is kept here so tearDown closes it after the app's own calls
     * have drained.
     */
    private val peers = mutableListOf<PeerSocket>()

    @Before
    fun setUp() {
        // Runs before the flags and listeners below are set, so those settings apply to the fresh
        // state.
        startFresh()
        GuestAuthHelper.isGuestSession = false
        AndroidxStartup.runInitializationProvider()
        // Emptied so WebSocket listeners left by an earlier test's activities do not receive this
        // test's events.
        SelaWebSocketManager.listeners.clear()
        // Granted through the application shadow, so the room's checks for microphone and camera
        // permission succeed without a prompt.
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() {
        // runCatching per controller, so one screen that fails to pause or stop (for example one
        // that already finished) does not keep the others from being destroyed.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        // A leave sent on the way out must reach the server before the next test resets it.
        val client = RetrofitClient.javaClass.getDeclaredField("okHttpClient\$delegate").apply { isAccessible = true }
            .get(null).let { (it as Lazy<*>).value as OkHttpClient }
        // The client is taken from the Lazy delegate field behind RetrofitClient's okHttpClient,
        // so this waits on the same dispatcher the app's calls run on; reading value would create
        // the client if no call had made it yet.
        waitUntil(what = "calls in flight") { client.dispatcher.runningCallsCount() == 0 }
        // Sockets close only after the calls have drained, so signalling still in flight during
        // teardown has a socket to arrive on.
        peers.forEach { it.close() }
        SelaWebSocketManager.disconnect()
    }

    // ── The app as a user meets it ──────────────────────────────────────────────

    private fun signIn(email: String = "sara@example.com", pw: String = "Sara12345") {
        // The language is set after TestServer.signIn and matches the en resource qualifier the
        // class runs under, so strings looked up through s() agree with what the screens show.
        TestServer.signIn(email, pw)
        LocaleHelper.setRegisteredUserLang(appContext, "en")
    }

    /**
     * The controller is recorded before setup() runs, so tearDown still sees it if create or
     * resume throws; setup() takes the activity through create, start and resume.
     */
    private fun <A : Activity> open(cls: Class<A>, intent: Intent = Intent(appContext, cls)): A =
        Robolectric.buildActivity(cls, intent).also { screens += it }.setup().get()

    /**
     * The lobby counts as loaded once its SwipeRefreshLayout stops refreshing, which follows the
     * first room-list request.
     */
    private fun lobby(): LiveRoomsActivity = open(LiveRoomsActivity::class.java).also { a ->
        waitUntil(what = "the lobby") { !a.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeLiveRooms).isRefreshing }
    }

    /** The room as the lobby or a feed card opens it, once the app has joined it. */
    private fun room(id: Int, intent: Intent = Intent(appContext, LiveRoomActivity::class.java).putExtra("ROOM_ID", id)): LiveRoomActivity {
        // open() is used instead of room() wherever the screen is expected to close, because this
        // wait would never end for a room that refuses the user.
        val a = open(LiveRoomActivity::class.java, intent)
        // Both the private joined flag and a connected shared socket are required, since the
        // signalling tests send to the app as soon as room() returns.
        waitUntil(what = "inside room $id") { a.state<Boolean>("joined") && SelaWebSocketManager.isConnected() }
        return a
    }

    /**
     * Looks the field up with getDeclaredField on the receiver's own class, so only fields
     * declared there are found; the unchecked cast surfaces a wrong type only where the result is
     * used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.state(field: String) = javaClass.getDeclaredField(field).apply { isAccessible = true }.get(this) as T

    /**
     * Formats a resource string with arguments through the application context, for comparing
     * against on-screen text.
     */
    private fun s(id: Int, vararg args: Any) = appContext.getString(id, *args)
    /**
     * Runs every task queued on the main looper up to the current clock time, without advancing
     * the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /** LiveRoomActivity re-reads the room every 5 s: let that happen and its answer arrive. */
    private fun poll(a: LiveRoomActivity) {
        // Advances the main looper's clock by five seconds instead of sleeping, which fires the
        // room's scheduled refresh; the reflective refreshing flag then shows when its answer has
        // been applied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil(what = "room refresh") { !a.state<Boolean>("refreshing") }
    }
    /**
     * Only the most recent toast is compared, so a later toast replaces an earlier one before it
     * can match.
     */
    private fun toast(text: String) = waitUntil(what = "toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }
    /**
     * Idles after the click so handlers the click posted, such as showing a dialog, have run
     * before the test continues.
     */
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Only VISIBLE counts: both INVISIBLE and GONE make this false.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * allViews includes the view itself and all its descendants, and every TextView subclass
     * counts, so button labels and EditText contents appear in the list too.
     */
    private fun texts(v: View) = v.allViews.filterIsInstance<TextView>().map { it.text.toString() }.toList()
    /**
     * Idles first so a dialog shown by a posted task is already the latest one.
     */
    private fun dialog(): Dialog = idle().let { ShadowDialog.getLatestDialog() }
    /**
     * The window exists only once the dialog has been shown, so this fails for a dialog that was
     * never shown.
     */
    private fun Dialog.views() = window!!.decorView.allViews
    /**
     * Only works for the androidx AlertDialog; the cast fails for any other kind of Dialog.
     */
    private fun Dialog.ok() { (this as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }
    /** Picks an entry of the list dialog shown last. */
    private fun pick(item: String) = (dialog() as AlertDialog).listView.let { lv ->
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == item }
        // The first entry whose toString equals the text is chosen; a missing entry makes first()
        // throw NoSuchElementException. performItemClick takes a null view because only the
        // position and id matter here.
        lv.performItemClick(null, i, i.toLong()); idle()
    }

    /** Lays a list out on a tall screen and returns its rows. */
    private fun rows(rv: RecyclerView): List<View> {
        // Exact 1080 × 6000 px specs let the RecyclerView lay out rows with no real window behind
        // it; rows that do not fit within 6000 px are not attached, so they are not returned.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 6000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }
    /**
     * Matches a row whose TextViews include one equal to the whole text, not a substring, and
     * throws if no laid-out row has it.
     */
    private fun LiveRoomActivity.comment(text: String) = rows(findViewById(R.id.recyclerLiveComments)).first { texts(it).contains(text) }
    /** The stage cell of a member, by the name it shows. */
    private fun LiveRoomActivity.cell(name: String) =
        findViewById<GridLayout>(R.id.gridLiveStage).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }.first { texts(it).any { t -> t.startsWith(name) } }
    /**
     * The audience's texts in layout order, so assertions on it also check the order of listeners.
     */
    private fun LiveRoomActivity.audience() = texts(findViewById<LinearLayout>(R.id.layoutLiveAudience))

    // ── The server's side ───────────────────────────────────────────────────────

    private fun details(room: Int, viewer: Int) = TestServer.json("GET", "/api/live/rooms/$room?user_id=$viewer")
    /**
     * Always asks as viewer 2 whatever the room, then searches speakers before listeners; null
     * means the user is in neither list, which the tests use to detect leaving, removal or a ban.
     */
    private fun member(room: Int, uid: Int): JSONObject? = details(room, 2).getJSONObject("roster").let { r ->
        (0 until r.getJSONArray("speakers").length()).map { r.getJSONArray("speakers").getJSONObject(it) } +
            (0 until r.getJSONArray("listeners").length()).map { r.getJSONArray("listeners").getJSONObject(it) }
    }.firstOrNull { it.getInt("user_id") == uid }
    /**
     * The result's first component is compared with HTTP status codes such as 403 and 409 in the
     * rule checks.
     */
    private fun post(path: String, body: String) = TestServer.call("POST", path, body)
    /**
     * Balances are read through room 1's details, so this works only while room 1 still exists.
     */
    private fun sc(uid: Int) = TestServer.json("GET", "/api/live/rooms/1?user_id=$uid").getDouble("my_sc_balance")
    /**
     * Creates the room straight on the server with share_to_feed false, so no invitation card
     * appears in the feed, and returns its room_id.
     */
    private fun hostRoom(host: Int, title: String, mode: String = "audio_stage") =
        TestServer.json("POST", "/api/live/rooms", """{"user_id":$host,"title":"$title","mode":"$mode","share_to_feed":false}""").getInt("room_id")

    /**
     * Registers the socket for closing in tearDown.
     */
    private fun peer(uid: Int) = PeerSocket(uid).also { peers += it }

    // ── The lobby ───────────────────────────────────────────────────────

    @Test
    fun lobbyFromTheDrawerListsRoomsAndJoinsOne() {
        signIn()
        // Built directly rather than through open(), so it is not tracked in screens; only the
        // intent it starts is used.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = open(HomeActivity::class.java, shadowOf(main).nextStartedActivity)
        // Performs the drawer's live entry as a menu action; the resulting start request is read
        // back from the HomeActivity shadow.
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.nav_live, 0)
        val toLobby = shadowOf(home).nextStartedActivity
        assertEquals(LiveRoomsActivity::class.java.name, toLobby.component!!.className)

        val lobby = open(LiveRoomsActivity::class.java, toLobby)
        // Exactly one item: only room 1 is live at this point.
        waitUntil(what = "room 1 listed") { lobby.findViewById<RecyclerView>(R.id.recyclerLiveRooms).adapter!!.itemCount == 1 }
        val card = rows(lobby.findViewById(R.id.recyclerLiveRooms)).single()
        // Card fields are compared as whole strings, in the order of the ids on the next line:
        // title, host, mode, stats, join button.
        assertEquals(listOf("Match talk ⚽", "Omar Haddad", s(R.string.live_card_audio, 3), "🎤 1/4  •  👁️ 1/550", s(R.string.live_join_btn)),
            listOf(R.id.tvLiveRoomTitle, R.id.tvLiveHostName, R.id.tvLiveRoomMode, R.id.tvLiveRoomStats, R.id.btnJoinLiveRoom).map { card.findViewById<TextView>(it).text.toString() })
        assertFalse(lobby.shown(R.id.tvNoLiveRooms))

        // The join button only starts the room screen; the test then opens it itself with room().
        card.findViewById<View>(R.id.btnJoinLiveRoom).performClick()
        val toRoom = shadowOf(lobby).nextStartedActivity
        assertEquals(1, toRoom.getIntExtra("ROOM_ID", 0))
        val a = room(1)
        // Sara sits in the audience beside Lina, Omar hosts on the stage; the server counts her in.
        assertEquals("Match talk ⚽", a.text(R.id.tvLiveTitle))
        assertTrue(texts(a.cell("Omar Haddad")).contains("Omar Haddad · ${s(R.string.live_state_host)}"))
        // The audience list is compared in order, so the listener with a raised hand is expected
        // before user 1.
        assertEquals(listOf("لينا ✋", "سارة أحمد"), a.audience())
        assertEquals("listener", member(1, 1)!!.getString("role"))
        // A listener sees the exit label on the end/leave button, where a host sees the end label.
        assertEquals(s(R.string.common_exit), a.text(R.id.btnLiveEndOrLeave))
    }

    @Test
    fun createARoomFromTheLobby() {
        signIn()
        val lobby = lobby()
        lobby.click(R.id.btnCreateLiveRoom)
        val d = dialog()
        // Destructuring needs at least two spinners in the dialog: the first picks the mode, the
        // second the number of guests.
        val (mode, guests) = d.views().filterIsInstance<Spinner>().toList()
        d.views().filterIsInstance<EditText>().first().setText("Evening chat")
        // Index 2 in both spinners becomes mode multi_video with max_speakers 2 on the server;
        // idle() lets the selection listeners refresh the capacity line checked next.
        mode.setSelection(2); guests.setSelection(2); idle()
        assertTrue(texts(d.window!!.decorView).contains(s(R.string.live_capacity_fmt, 2, 160, s(R.string.live_unit_viewer))))
        d.ok()
        // peek waits without consuming the start request, so nextStartedActivity on the next line
        // can still read it.
        waitUntil(what = "the new room") { shadowOf(lobby).peekNextStartedActivity() != null }
        val rid = shadowOf(lobby).nextStartedActivity.getIntExtra("ROOM_ID", 0)

        val r = details(rid, 1).getJSONObject("room")
        assertEquals(listOf("Evening chat", "multi_video", 2, 1), listOf(r.getString("title"), r.getString("mode"), r.getInt("max_speakers"), r.getInt("host_id")))
        // Shared to the feed as an invitation card, which opens the room.
        val home = open(HomeActivity::class.java)
        val marker = "[SELA_LIVE:$rid]"
        waitUntil(what = "the invitation in the feed") { home.posts.any { it.content.contains(marker) } }
        val rv = home.findViewById<RecyclerView>(R.id.recyclerPosts)
        // The adapter holds items before the posts, so a post's position is offset by itemCount −
        // posts.size; with 12 items, 10 posts and the card at index 3, pos is 2 + 3 = 5.
        val pos = home.adapter.itemCount - home.posts.size + home.posts.indexOfFirst { it.content.contains(marker) }
        // scrollToPosition followed by a layout pass makes the holder for pos exist before
        // findViewHolderForAdapterPosition is called.
        rv.scrollToPosition(pos); rows(rv)
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(R.id.btnPostLiveInvite).performClick()
        val toRoom = shadowOf(home).nextStartedActivity
        assertEquals(rid, toRoom.getIntExtra("ROOM_ID", 0))

        // Sara enters it as its host: the end button, settings, microphone and camera are hers.
        val a = room(rid, toRoom)
        // As host, user 1 gets the end label, the settings, microphone and camera buttons, and no
        // hand button.
        assertEquals(s(R.string.live_btn_end), a.text(R.id.btnLiveEndOrLeave))
        assertTrue(listOf(R.id.btnLiveHostSettings, R.id.btnLiveMic, R.id.btnLiveCam).all { a.shown(it) })
        assertFalse(a.shown(R.id.btnLiveHand))
    }

    @Test
    fun lobbyRules() {
        signIn()
        val lobby = lobby()
        // Too short a title: nothing is created.
        lobby.click(R.id.btnCreateLiveRoom)
        // A title of " a " is refused before any request, so the server's room list keeps only
        // room 1.
        dialog().apply { views().filterIsInstance<EditText>().first().setText(" a ") }.ok()
        toast(s(R.string.live_enter_title_toast))
        assertEquals(1, TestServer.json("GET", "/api/live/rooms?user_id=1").getJSONArray("rooms").length())
        // One live room per host: the server's reason is shown.
        hostRoom(1, "First")
        lobby.click(R.id.btnCreateLiveRoom)
        dialog().apply { views().filterIsInstance<EditText>().first().setText("Second") }.ok()
        // The toast repeats the server's reason word for word, so it is matched as that literal
        // English text.
        toast("You already have a live room; end it first")
        // Guests are turned away (finishing in onCreate, the system skips onStart and onResume).
        appContext.getSharedPreferences("SelaPrefs", 0).edit().putBoolean("IS_LOGGED_IN", false).commit()
        // Only create() is called: the activity finishes in onCreate, so isFinishing is the whole
        // check.
        assertTrue(Robolectric.buildActivity(LiveRoomsActivity::class.java).create().get().isFinishing)
    }

    // ── Inside a room ───────────────────────────────────────────────────

    @Test
    fun commentsWithLikeReplyImageDeleteAndReport() {
        signIn()
        val a = room(1)
        // The seeded comment already in room 1 when the test starts; it is reported at the end.
        val lina = "مساء الخير من دمشق 👋"
        assertTrue(texts(a.comment(lina)).contains("لينا"))
        // Omar writes; the app shows it at its next refresh.
        post("/api/live/rooms/1/comments", """{"user_id":2,"content":"Welcome Sara"}""")
        // The host's comment reaches the screen only through the five-second refresh, so poll() is
        // needed before looking for its row.
        poll(a)
        val omars = a.comment("Welcome Sara")
        assertEquals(s(R.string.live_badge_host), omars.findViewById<TextView>(R.id.tvLiveCmtBadge).text.toString())
        // Index 1 in the server's comment list: the seeded comment is at 0 and the host's comment
        // follows it.
        val omarCid = details(1, 1).getJSONArray("comments").getJSONObject(1).getInt("id")

        // Like it, then reply to it.
        omars.findViewById<View>(R.id.btnLiveCmtLike).performClick()
        waitUntil(what = "the like") { details(1, 1).getJSONArray("comments").getJSONObject(1).getBoolean("liked_by_me") }
        // The row is looked up again instead of reusing omars, as the list may rebind its rows
        // after the like.
        a.comment("Welcome Sara").findViewById<View>(R.id.btnLiveCmtReply).performClick()
        assertTrue(a.shown(R.id.layoutLiveReplyBar))
        a.findViewById<EditText>(R.id.etLiveComment).setText("Thanks!")
        a.click(R.id.btnSendLiveComment)
        // The comment box is cleared once the send has gone through, so an empty box marks the
        // reply as posted.
        waitUntil(what = "the reply") { a.text(R.id.etLiveComment).isEmpty() }
        val reply = a.comment("Thanks!")
        assertEquals(s(R.string.live_reply_to_fmt, "Omar Haddad"), reply.findViewById<TextView>(R.id.tvLiveCmtReplyTo).text.toString())
        // Index 2 is the reply; its parent_id must be the host's comment id read earlier.
        val mine = details(1, 2).getJSONArray("comments").getJSONObject(2)
        assertEquals(omarCid, mine.getInt("parent_id"))

        // An image: picked, uploaded, then sent as a comment of its own.
        a.click(R.id.btnLivePickImg)
        // The picker request is captured so the result can be delivered to the same request code.
        val pickReq = shadowOf(a).nextStartedActivityForResult
        // A PNG downloaded from the test server into the cache directory gives a real image file
        // behind the file Uri returned as the pick result.
        val png = File(a.cacheDir, "pick.png").apply { writeBytes(URL(TestServer.url + "/uploads/post-match.png").readBytes()) }
        shadowOf(a).receiveResult(pickReq.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        waitUntil(what = "the uploaded image") { a.shown(R.id.layoutLivePendingImg) }
        a.click(R.id.btnSendLiveComment)
        // Four comments: the seeded one, the host's, the reply and the image comment.
        waitUntil(what = "the image comment") { details(1, 2).getJSONArray("comments").length() == 4 }
        assertTrue(details(1, 2).getJSONArray("comments").getJSONObject(3).getString("image_url").contains("/uploads/"))

        // Delete her own reply; report Lina's greeting.
        a.comment("Thanks!").findViewById<View>(R.id.btnLiveCmtDelete).performClick()
        // Checked by the reply's text being absent from the whole JSON, so neither its index nor
        // its id is needed.
        waitUntil(what = "the deletion") { !details(1, 2).toString().contains("Thanks!") }
        a.comment(lina).findViewById<View>(R.id.btnLiveCmtReport).performClick()
        // The third radio button in the report dialog is chosen as the reason.
        dialog().apply { views().filterIsInstance<RadioButton>().elementAt(2).performClick() }.ok()
        toast(s(R.string.live_rep_sent))
        val linaCid = details(1, 1).getJSONArray("comments").getJSONObject(0).getInt("id")
        // A second report of the same comment gets 409, which shows the first report was stored.
        assertEquals(409, post("/api/live/rooms/1/report", """{"reporter_id":1,"comment_id":$linaCid,"reason":"again"}""").first)
    }

    @Test
    fun raisedHandGoesOnStageWithOffersAndAnswersRelayed() {
        signIn()
        // Connected before the room opens, so user 2's socket is already there when the app joins
        // and starts signalling.
        val omar = peer(2)
        val a = room(1)
        // Omar is Sara's relay parent: his offer reaches the app, and its answer reaches him.
        assertEquals(2, member(1, 1)!!.getInt("relay_parent_id"))
        // A minimal SDP with one send-only audio section is enough for the app to produce an
        // answer.
        omar.send("live_webrtc_signal", "room_id" to 1, "to_user_id" to 1, "purpose" to "relay", "signal_type" to "offer",
            "sdp" to "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendonly\r\n")
        // The answer reaching user 2's socket must come from user 1.
        assertEquals(1, omar.signal("answer", "relay").getInt("from_user_id"))

        // Sara raises her hand; the host invites her up.
        a.click(R.id.btnLiveHand)
        waitUntil(what = "the raised hand") { member(1, 1)!!.getBoolean("hand_raised") }
        post("/api/live/rooms/1/moderate", """{"actor_id":2,"target_user_id":1,"action":"promote"}""")
        // The promotion reaches the screen only at the next refresh.
        poll(a)
        assertTrue(a.shown(R.id.btnLiveMic))
        assertFalse(a.shown(R.id.btnLiveHand))
        // cell() throws if no stage cell carries this name, so the lookup itself is the assertion.
        a.cell("سارة أحمد")
        // On the stage she offers her microphone to Omar (the lower id offers); his answer settles the link.
        val offer = omar.signal("offer", "stage")
        // The stage offer must carry audio in both directions (sendrecv), unlike the send-only
        // relay offer.
        assertTrue(offer.getString("sdp").contains("m=audio") && offer.getString("sdp").contains("a=sendrecv"))
        omar.send("live_webrtc_signal", "room_id" to 1, "to_user_id" to 1, "purpose" to "stage", "signal_type" to "answer",
            "sdp" to "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\n")
        // Peers are keyed by the other user's id and the purpose, here "2:stage"; the entry is
        // read from the private rtc field's peers map.
        val link = a.state<LiveWebRtcManager>("rtc").state<Map<String, LiveWebRtcManager.PeerEntry>>("peers")["2:stage"]!!
        waitUntil(what = "the answered stage link") { link.remoteSet }
    }

    @Test
    fun giftsAndSupportMoveBalances() {
        signIn()
        val a = room(1)
        a.click(R.id.btnLiveGifts)
        val sheet = dialog()
        // The send button is taken as the last MaterialButton in the gift sheet.
        val send = sheet.views().filterIsInstance<MaterialButton>().last()
        assertEquals(s(R.string.live_send_gift_full_fmt, "🌹 ${s(R.string.live_gift_rose)}", "Omar Haddad"), send.text.toString())
        send.performClick()
        // The expected balances are fixed numbers: the host reaches 31.0 and the sender drops to
        // 119.0 after one rose.
        waitUntil(what = "the gift") { sc(2) == 31.0 }
        assertEquals(119.0, sc(1), 0.0)
        // The sheet redraws its balance line from the server's answer, so this waits rather than
        // asserting at once.
        waitUntil(what = "the new balance") { texts(sheet.window!!.decorView).contains(s(R.string.live_balance_fmt, "119")) }
        assertEquals("⭐ 1", a.text(R.id.tvRoomStarsBadge))
        assertTrue(texts(a.findViewById(R.id.layoutTopSupporters)).single().contains("سارة أحمد"))

        // More than she has: refused, nothing moves.
        sheet.views().filterIsInstance<EditText>().single().setText("500")
        send.performClick()
        toast(s(R.string.live_support_insufficient))
        assertEquals(119.0, sc(1), 0.0)
    }

    @Test
    fun hostAcceptsAHandAndModerates() {
        signIn()
        val rid = hostRoom(1, "Sara live")
        // Users 3 and 2 join and user 3 raises a hand on the server before the room opens, so the
        // first load already shows the hand request.
        post("/api/live/rooms/$rid/join", """{"user_id":3}""")
        post("/api/live/rooms/$rid/join", """{"user_id":2}""")
        post("/api/live/rooms/$rid/hand", """{"user_id":3}""")
        val lina = peer(3)
        val a = room(rid)
        // Lina's raised hand: accepted, she joins the stage and Sara's offer reaches her.
        val accept = a.findViewById<LinearLayout>(R.id.layoutHandRequests).allViews.filterIsInstance<MaterialButton>().single()
        assertEquals(s(R.string.live_hand_accept_fmt, "لينا"), accept.text.toString())
        accept.performClick()
        // Waits for both the server role and a second stage cell, so the stage shows the host and
        // user 3.
        waitUntil(what = "Lina on stage") { member(rid, 3)!!.getString("role") == "speaker" && a.findViewById<GridLayout>(R.id.gridLiveStage).childCount == 2 }
        assertEquals(1, lina.signal("offer", "stage").getInt("from_user_id"))

        // Mute her microphone from her stage cell.
        a.cell("لينا").performClick(); idle()
        pick(s(R.string.live_opt_mute_audio))
        waitUntil(what = "Lina muted") { member(rid, 3)!!.getBoolean("is_muted_audio") }
        // Omar, from the audience: made a moderator, banned from commenting, then removed.
        fun omar(opt: Int) {
            a.click(R.id.btnLiveAudienceToggle)
            a.findViewById<LinearLayout>(R.id.layoutLiveAudience).getChildAt(0).performClick(); idle()
            pick(s(opt))
        }
        omar(R.string.live_opt_admin)
        waitUntil(what = "Omar a moderator") { member(rid, 2)!!.getBoolean("is_room_admin") }
        omar(R.string.live_opt_ban_cmt)
        waitUntil(what = "Omar's comments banned") { member(rid, 2)!!.getBoolean("is_comment_banned") }
        omar(R.string.live_opt_kick)
        // After the removal the audience shows only the no-viewers text.
        waitUntil(what = "Omar removed") { member(rid, 2) == null && a.audience() == listOf(s(R.string.live_no_viewers)) }
        // Lina banned: she may not come back.
        a.cell("لينا").performClick(); idle()
        pick(s(R.string.live_opt_ban))
        waitUntil(what = "Lina banned") { member(rid, 3) == null }
        // The ban is kept on the server: a new join by user 3 gets 403.
        assertEquals(403, post("/api/live/rooms/$rid/join", """{"user_id":3}""").first)
    }

    @Test
    fun roomSettingsAndReportingTheRoom() {
        signIn()
        val rid = hostRoom(1, "Sara live")
        post("/api/live/rooms/$rid/join", """{"user_id":3}""")
        val a = room(rid)
        a.click(R.id.btnLiveHostSettings)
        val d = dialog()
        // The first EditText in the settings dialog holds the title; the first CheckBox is the one
        // the server stores as allow_comments.
        d.views().filterIsInstance<EditText>().first().setText("Quiet hour")
        d.views().filterIsInstance<android.widget.CheckBox>().first().isChecked = false
        d.ok()
        toast(s(R.string.live_updated_ok))
        // The title on screen is checked at once, while the server's copy is waited for on the
        // next line.
        assertEquals("Quiet hour", a.text(R.id.tvLiveTitle))
        waitUntil(what = "the saved settings") { details(rid, 1).getJSONObject("room").getString("title") == "Quiet hour" }
        assertFalse(details(rid, 1).getJSONObject("room").getBoolean("allow_comments"))
        // Comments are closed to the audience now.
        assertEquals(403, post("/api/live/rooms/$rid/comments", """{"user_id":3,"content":"hi"}""").first)

        // Reporting a room (Sara reports Omar's).
        val b = room(1)
        b.click(R.id.btnLiveReportRoom)
        dialog().apply { views().filterIsInstance<RadioButton>().first().performClick() }.ok()
        toast(s(R.string.live_rep_sent))
        // A second report of room 1 by the same user gets 409, showing the first report was
        // stored.
        assertEquals(409, post("/api/live/rooms/1/report", """{"reporter_id":1,"reason":"again"}""").first)
    }

    @Test
    fun nextAndPreviousRoom() {
        signIn()
        // A second live room hosted by user 3, so next and previous have two rooms to move
        // between.
        val other = hostRoom(3, "Lina's room")
        val a = room(1)
        a.click(R.id.btnLiveNext)
        // The next button finishes the current room before the new one is started.
        waitUntil(what = "the next room") { a.isFinishing }
        val next = shadowOf(a).nextStartedActivity
        assertEquals(other, next.getIntExtra("ROOM_ID", 0))
        // Leaving the old room takes user 1 off its roster on the server.
        waitUntil(what = "leaving room 1") { member(1, 1) == null }
        val b = room(other)
        assertEquals("Lina's room", b.text(R.id.tvLiveTitle))
        // Previous from there wraps back to room 1.
        b.click(R.id.btnLivePrev)
        waitUntil(what = "the previous room") { b.isFinishing }
        assertEquals(1, shadowOf(b).nextStartedActivity.getIntExtra("ROOM_ID", 0))
    }

    @Test
    fun hostEndsTheRoomAndTheAudienceSeesItEnd() {
        signIn()
        val a = room(1)
        // The end reaches the audience only through the next refresh.
        post("/api/live/rooms/1/end", """{"user_id":2}""")
        poll(a)
        toast(s(R.string.live_ended_full))
        assertTrue(a.isFinishing)

        // Sara ends her own room from the app.
        val rid = hostRoom(1, "Short one")
        val b = room(rid)
        b.click(R.id.btnLiveEndOrLeave)
        // Ending a room asks for confirmation first; ok() accepts it.
        dialog().ok()
        waitUntil(what = "the room ended") { b.isFinishing }
        assertEquals("ended", details(rid, 1).getJSONObject("room").getString("status"))
        // Both rooms are ended now, so the lobby list for user 1 is empty.
        assertEquals(0, TestServer.json("GET", "/api/live/rooms?user_id=1").getJSONArray("rooms").length())
    }

    @Test
    fun roomRules() {
        signIn()
        val a = room(1)
        // An empty comment is not sent.
        a.click(R.id.btnSendLiveComment)
        assertEquals(1, details(1, 1).getJSONArray("comments").length())
        // The host of a room must end it before switching.
        val own = room(hostRoom(1, "Mine"))
        // Switching rooms from a room one hosts is refused with a toast.
        own.click(R.id.btnLiveNext)
        toast(s(R.string.live_end_before_switch))
        // Banned from commenting: the box locks.
        post("/api/live/rooms/1/moderate", """{"actor_id":2,"target_user_id":1,"action":"ban_comment"}""")
        // The refresh applies the comment ban, locking the box and swapping its hint.
        poll(a)
        val box = a.findViewById<EditText>(R.id.etLiveComment)
        assertEquals(s(R.string.live_locked_note_fmt, s(R.string.live_comment_hint_banned)), box.hint.toString())
        assertFalse(box.isEnabled)
        // Removed by the host: told and closed; banned: cannot come back.
        post("/api/live/rooms/1/moderate", """{"actor_id":2,"target_user_id":1,"action":"kick"}""")
        poll(a)
        toast(s(R.string.live_kicked_msg))
        assertTrue(a.isFinishing)
        post("/api/live/rooms/1/moderate", """{"actor_id":2,"target_user_id":1,"action":"ban"}""")
        // open() rather than room(), because a banned user is never joined and room() would keep
        // waiting.
        val again = open(LiveRoomActivity::class.java, Intent(appContext, LiveRoomActivity::class.java).putExtra("ROOM_ID", 1))
        toast(s(R.string.live_banned_msg))
        assertTrue(again.isFinishing)
    }
}
