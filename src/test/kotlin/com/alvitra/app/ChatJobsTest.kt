/*
 * Robolectric tests that drive the app's chat screens as a signed-in seed user and check both what
 * the screens show and what the server then holds. ChatFixture holds what the tests share: the
 * peer sockets and screen controllers opened during a test, which tearDown closes, and the
 * process-wide socket and call state, which setUp resets. Each test calls setUp, then signIn, then
 * opens a screen through the fixture. It acts through views, menus, dialogs and touch events, and
 * waits for the screen to change or reads the server over HTTP. The other user is played by a
 * PeerSocket or by direct HTTP calls.
 */
package com.alvitra.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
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

/** What the chat and call tests share: the app as at process start, two users, and their screens. */
object ChatFixture {
    /**
     * Every PeerSocket made through peer() during a test. tearDown closes each one and empties the
     * list, so the next test starts with none.
     */
    private val peers = mutableListOf<PeerSocket>()
    /**
     * Controllers of every screen opened through open(). tearDown pauses, stops and destroys each
     * one inside runCatching, so one screen that fails to tear down does not stop the others.
     */
    private val screens = mutableListOf<ActivityController<*>>()
    /**
     * Used by grant(), because shadowOf needs the Application to grant permissions.
     */
    val app get() = appContext as Application

    /**
     * The order matters: the process is reset first, then the initialization provider runs, then
     * the socket listener list is emptied and only the app object is added back. No listener
     * registered by an earlier test's screens stays attached.
     */
    fun setUp() {
        startFresh()
        AndroidxStartup.runInitializationProvider()
        SelaWebSocketManager.listeners.clear()
        SelaWebSocketManager.addListener(appContext as SelaApp)
        // Both flags are kept on the classes, not on instances, so they outlive a test. Each test
        // starts with no screen in the foreground and no call running.
        SelaApp.isAppInForeground = false
        VoiceCallActivity.isCallActive = false
    }

    fun tearDown() {
        // Pending calls are settled while their screens still exist. Only after that are the
        // screens destroyed, the peers closed and the app's own socket disconnected last.
        settleCalls()
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        screens.clear()
        peers.forEach { it.close() }
        peers.clear()
        SelaWebSocketManager.disconnect()
    }

    /** Signs a seed user in (as the sign-in screen stores the session), with English as the app language. */
    fun signIn(email: String, pw: String) {
        TestServer.signIn(email, pw)
        // English matches the test class's "en" qualifier, and the tests compare against English
        // strings and fixed English texts.
        LocaleHelper.setRegisteredUserLang(appContext, "en")
    }

    /**
     * Each call opens a new socket, even for a userId already used. All of them are closed in
     * tearDown.
     */
    fun peer(userId: Int) = PeerSocket(userId).also { peers += it }

    /**
     * The controller is recorded before setup() drives the screen through create, start and
     * resume. If setup throws, tearDown still tries to destroy that screen.
     */
    fun <A : Activity> open(cls: Class<A>, intent: Intent = Intent(appContext, cls)): A =
        Robolectric.buildActivity(cls, intent).also { screens += it }.setup().get()

    /** The conversation screen from the intent the inbox sends, once its messages, header and socket are there. */
    fun chat(convId: Int, otherId: Int): ChatActivity {
        // These are the same extras the inbox row puts in the intent it starts, as the inbox test
        // checks.
        val a = open(ChatActivity::class.java, Intent(appContext, ChatActivity::class.java).putExtra("CONV_ID", convId).putExtra("OTHER_ID", otherId))
        // The screen counts as loaded when the header no longer shows the chat_title placeholder,
        // at least one message row is laid out and the socket is connected. A conversation with no
        // messages would never pass this wait.
        waitUntil(what = "conversation $convId") {
            a.findViewById<TextView>(R.id.tvChatOtherName).text.toString() != a.getString(R.string.chat_title) &&
                rows(a.findViewById(R.id.recyclerMessages)).isNotEmpty() && SelaWebSocketManager.isConnected()
        }
        // This runs after the screen is loaded, so that later waits and assertions see the results
        // of those loads rather than racing them.
        settleCalls()   // the loads that the socket's opening starts are answered before the user acts
        return a
    }

    fun toast(text: String) = waitUntil(what = "toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

    /** Lays a list out on a tall screen and returns its rows. */
    fun rows(rv: RecyclerView): List<View> {
        // Every call measures and lays out again, so the rows reflect the adapter as it is now.
        // Only rows that fit within 6000 px become children, so a longer list returns only its
        // first rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 6000)
        // The rows come back in child order, which is top to bottom within the laid-out window.
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    fun menu(a: Activity, itemId: Int) {
        // The main looper is idled after the action, so work posted by the menu item has run. That
        // is why tests can read the latest toast straight after menu().
        a.findViewById<MaterialToolbar>(R.id.toolbarChat).menu.performIdentifierAction(itemId, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)
}

/**
 * The chat inbox, starting a chat (and chat requests), the conversation and its media, run from the app's
 * screens against the stand-in server. Sara (1) and Omar (2) talk in conversation 1; Lina's (3) request to Sara waits
 * in conversation 2. The other side is a second socket (PeerSocket) or plain HTTP calls to the server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class ChatJobsTest {
    private val f = ChatFixture

    @Before
    fun setUp() = f.setUp()

    @After
    fun tearDown() = f.tearDown()

    /**
     * Formats a string resource with its arguments, so expected texts follow the strings the app
     * itself uses.
     */
    private fun s(id: Int, vararg args: Any) = appContext.getString(id, *args)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * A hidden TextView reads as "". For example, the third message of conversation 1 shows no
     * content text, so it appears as "" in texts().
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
    private fun RecyclerView.rows() = f.rows(this)
    private fun ChatActivity.rows() = findViewById<RecyclerView>(R.id.recyclerMessages).rows()
    private fun ChatActivity.texts() = rows().map { it.text(R.id.tvMsgContent) }
    /**
     * Throws NoSuchElementException when no row has this exact text.
     */
    private fun ChatActivity.row(text: String) = rows().first { it.text(R.id.tvMsgContent) == text }
    /**
     * A plain click on the bubble opens the quick bar of reactions and quote. A long click opens
     * the options list that pick() then chooses from.
     */
    private fun ChatActivity.tap(text: String, long: Boolean = false) =
        row(text).findViewById<View>(R.id.messageBubble).let { if (long) it.performLongClick() else it.performClick() }
    /**
     * Sets the text and presses send in one step. A blank text is used this way to check that
     * nothing gets sent.
     */
    private fun ChatActivity.write(text: String) {
        findViewById<EditText>(R.id.etMessage).setText(text)
        findViewById<View>(R.id.btnSendMessage).performClick()
    }
    /**
     * allViews includes the bar itself, so the match is the first TextView with exactly this text,
     * either an emoji or the quote label.
     */
    private fun ChatActivity.quickBar(text: String) =
        findViewById<LinearLayout>(R.id.layoutEmojiBar).allViews().first { it is TextView && it.text == text }.performClick()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Finds the item by the adapter item's toString and clicks it with no view. Throws if the
     * latest dialog has no such item or is not an AlertDialog.
     */
    private fun pick(text: String) {
        val lv = dialog().listView
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == text }
        lv.performItemClick(null, i, i.toLong())
    }
    /** Messages of a conversation as the server holds them for one of its users. */
    private fun server(conv: Int, user: Int) = TestServer.json("GET", "/api/chat/$conv/messages?user_id=$user")
        .getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /**
     * Returns only the HTTP status. fields is spliced in as raw JSON members, so
     * "\"content\":\"hi\"" for user 1 in conversation 1 gives
     * {"conversation_id":1,"sender_id":1,"content":"hi"}.
     */
    private fun sendAs(user: Int, conv: Int, fields: String) =
        TestServer.call("POST", "/api/chat/$conv/messages/send", """{"conversation_id":$conv,"sender_id":$user,$fields}""").first
    private fun status(conv: Int, user: Int) =
        TestServer.json("GET", "/api/chat/$conv/status?user_id=$user").getJSONObject("conversation").getString("status")
    private fun inbox(user: Int) = TestServer.json("GET", "/api/chat/list/$user").getJSONArray("conversations")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /**
     * The event is dispatched straight to this view with the same down and event time, and the
     * looper is idled afterwards. x and y default to the view's centre.
     */
    private fun View.touch(action: Int, x: Float = width / 2f, y: Float = height / 2f) {
        val t = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    // ---------------------------------------------------------------- inbox
    @Test
    fun inboxShowsConversationsUnreadCountsAndRefreshesOnANewMessage() {
        f.signIn("sara@example.com", "Sara12345")
        val a = f.open(ChatListActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.recyclerChats)
        // getBadge gives null when there is no badge, so null means hidden.
        val badge = { a.findViewById<BottomNavigationView>(R.id.bottomNav).getBadge(R.id.nav_messages)?.number }
        // Two rows, an unread badge of 3 and a connected socket together mean the first load and
        // the socket are both done.
        waitUntil(what = "inbox") { rv.rows().size == 2 && badge() == 3 && SelaWebSocketManager.isConnected() }
        // Omar's conversation is listed first and Lina's request second.
        val (omar, lina) = rv.rows()
        assertEquals(listOf("Omar Haddad", "Highlights from last night", "2"), listOf(R.id.tvConvName, R.id.tvConvLastMessage, R.id.tvConvUnread).map { omar.text(it) })
        assertEquals(listOf(s(R.string.chatlist_req_new), s(R.string.chatlist_pending)), listOf(R.id.tvConvLastMessage, R.id.tvConvStatus).map { lina.text(it) })
        // Omar writes: the socket's new_message refreshes the list and the badge.
        assertEquals(200, sendAs(2, 1, "\"content\":\"Are you there?\""))
        // One more message from Omar raises both his row's count, from 2 to 3, and the badge, from
        // 3 to 4.
        waitUntil(what = "refreshed inbox") { rv.rows()[0].text(R.id.tvConvLastMessage) == "Are you there?" && badge() == 4 }
        assertEquals("3", rv.rows()[0].text(R.id.tvConvUnread))
        rv.rows()[0].performClick()
        // This checks the intent the row started; the chat screen is not opened here.
        val open = nextStarted(ChatActivity::class.java)
        assertEquals(listOf(1, 2), listOf(open.getIntExtra("CONV_ID", -1), open.getIntExtra("OTHER_ID", -1)))
        // Badges turned off in the notification preferences: the next refresh takes it away.
        NotificationPrefsHelper.setBadgeEnabled(a, false)
        assertEquals(200, sendAs(2, 1, "\"content\":\"Still there?\""))
        waitUntil(what = "badge hidden") { rv.rows()[0].text(R.id.tvConvLastMessage) == "Still there?" && badge() == null }
    }

    // ---------------------------------------------------------------- start a chat, chat requests
    @Test
    fun chatStartedFromAPostWithAFollowerIsAcceptedAtOnce() {
        f.signIn("lina@example.com", "Lina12345")
        val home = f.open(HomeActivity::class.java)
        // Waits until the feed holds post 2.
        waitUntil(what = "feed") { home.posts.any { it.id == 2 } }
        val rv = home.findViewById<RecyclerView>(R.id.recyclerPosts)
        // The posts sit after the adapter's other items. For example, with 5 items and 3 posts,
        // the post at index 1 is at position 5 - 3 + 1 = 3.
        val pos = home.adapter.itemCount - home.posts.size + home.posts.indexOfFirst { it.id == 2 }
        // Lays out, scrolls, then lays out again, so a holder exists at pos.
        // findViewHolderForAdapterPosition returns null for positions not laid out.
        rv.rows(); rv.scrollToPosition(pos); rv.rows()
        (rv.findViewHolderForAdapterPosition(pos) as PostsAdapter.PostViewHolder).btnMessage.performClick()
        val intent = nextStarted(ChatActivity::class.java)
        val conv = intent.getIntExtra("CONV_ID", -1)
        assertEquals(2, intent.getIntExtra("OTHER_ID", -1))
        // The conversation is read as Omar (2), the other side. It is already accepted before
        // anyone writes.
        assertEquals("accepted", status(conv, 2))         // Omar follows Lina: no acceptance needed
        val a = f.open(ChatActivity::class.java, intent)
        waitUntil(what = "header") { a.text(R.id.tvChatOtherName) == "Omar Haddad" }
        assertFalse(a.visible(R.id.layoutPending))
        a.write("Hi Omar")
        waitUntil(what = "sent") { server(conv, 2).any { it.getString("content") == "Hi Omar" } }
    }

    @Test
    fun chatRequestFromAProfileWaitsUntilTheOtherSideAccepts() {
        f.signIn("omar@example.com", "Omar12345")
        val p = f.open(UserProfileActivity::class.java, Intent(appContext, UserProfileActivity::class.java).putExtra("USER_ID", 3))
        // Waits until the header is loaded and at least one row is laid out, before pressing the
        // message button.
        waitUntil(what = "profile") { p.profileHeader != null && p.findViewById<RecyclerView>(R.id.recyclerProfile).rows().isNotEmpty() }
        p.findViewById<View>(R.id.btnProfileMessage).performClick()
        val intent = nextStarted(ChatActivity::class.java)
        val conv = intent.getIntExtra("CONV_ID", -1)
        assertEquals(3, intent.getIntExtra("OTHER_ID", -1))
        val a = f.open(ChatActivity::class.java, intent)
        // Lina does not follow Omar: a request, which he may write in and has nothing to accept.
        waitUntil(what = "pending banner") { a.visible(R.id.layoutPending) && SelaWebSocketManager.isConnected() }
        assertEquals(s(R.string.chat_req_pending_banner), a.text(R.id.tvPendingStatus))
        assertFalse(a.visible(R.id.btnAcceptChat))
        // Loads started when the socket connected are settled, so the message below is not mixed
        // with their answers.
        settleCalls()
        a.write("Hello Lina")
        waitUntil(what = "request sent") { a.texts() == listOf("Hello Lina") }
        // The new conversation is first in Lina's (3) inbox, pending and requested by Omar;
        // getString renders the id as "2".
        assertEquals(listOf("pending", "2"), inbox(3)[0].let { listOf(it.getString("status"), it.getString("requested_by")) })
        // Lina accepts on her device: Omar's screen hears of it and drops the banner.
        assertEquals(200, TestServer.call("POST", "/api/chat/$conv/respond?user_id=3&accept=true").first)
        waitUntil(what = "accepted") { !a.visible(R.id.layoutPending) }
    }

    @Test
    fun receiverDeclinesAChatRequestAndTheChatTurnsReadOnly() {
        f.signIn("sara@example.com", "Sara12345")
        // Sara opens Lina's request, conversation 2 with user 3, on the receiving side.
        val a = f.chat(2, 3)
        assertEquals(s(R.string.chat_req_wants_talk), a.text(R.id.tvPendingStatus))
        assertTrue(a.visible(R.id.btnAcceptChat) && a.visible(R.id.btnRejectChat) && !a.visible(R.id.layoutInput))
        // The menu call idles the looper, so the toast is read at once.
        f.menu(a, R.id.action_voice_call)                  // no call before the request is accepted
        assertEquals(s(R.string.chat_call_before_accept), ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.btnRejectChat).performClick()
        waitUntil(what = "declined") { a.text(R.id.tvPendingStatus) == s(R.string.chat_req_rejected_status) }
        assertFalse(a.visible(R.id.btnAcceptChat) || a.visible(R.id.layoutInput))
        assertEquals("rejected", status(2, 3))
        // Once declined, the server refuses Lina's messages with 403.
        assertEquals(403, sendAs(3, 2, "\"content\":\"Please?\""))
    }

    // ---------------------------------------------------------------- the conversation
    @Test
    fun messagesTravelBothWaysWithTypingAndReadReceipts() {
        f.signIn("sara@example.com", "Sara12345")
        val omar = f.peer(2)
        val a = f.chat(1, 2)
        // The third seeded message shows no content text, so it reads as "".
        assertEquals(listOf("Hi Sara! Are you coming to the match?", "أكيد! أراك هناك ⚽", "", "Highlights from last night"), a.texts())
        // Opening the chat marks Omar's messages as read, and his socket hears messages_read for
        // conversation 1.
        omar.await("messages_read") { it.getInt("conversation_id") == 1 }     // the open chat reads his messages
        a.write("   ")                                                          // blank: nothing is sent
        a.findViewById<EditText>(R.id.etMessage).setText("Hello Omar")
        // Typing into the field alone, before send, makes his socket hear typing from Sara (1).
        omar.await("typing") { it.getBoolean("active") && it.getInt("from_user_id") == 1 }
        a.findViewById<View>(R.id.btnSendMessage).performClick()
        omar.await("new_message") { it.getJSONObject("message").getString("content") == "Hello Omar" }
        omar.await("typing") { !it.getBoolean("active") }
        waitUntil(what = "my message") { a.texts().last() == "Hello Omar" }
        // Four seeded messages plus "Hello Omar" give 5, which also shows that the blank text was
        // not sent.
        assertEquals(5, server(1, 2).size)
        // A single tick until Omar reads; his mark_read below turns it into two.
        assertEquals("✓", a.row("Hello Omar").text(R.id.tvMsgRead))
        // Omar reads it and starts typing, then answers.
        omar.send("mark_read", "conversation_id" to 1)
        waitUntil(what = "read ticks") { a.row("Hello Omar").text(R.id.tvMsgRead) == "✓✓" }
        omar.send("typing", "to_user_id" to 1, "conversation_id" to 1, "active" to true)
        waitUntil(what = "typing shown") { a.text(R.id.tvChatOtherStatus) == s(R.string.chat_typing_now) }
        assertEquals(200, sendAs(2, 1, "\"content\":\"On my way\""))
        waitUntil(what = "his message") { a.texts().last() == "On my way" }
        // The typing status line is hidden once his message arrives.
        assertFalse(a.visible(R.id.tvChatOtherStatus))
        // The open chat reads his new message, so the server marks it read.
        waitUntil(what = "read on the server") { server(1, 2).last().getBoolean("is_read") }
    }

    @Test
    fun replyEditAndEditsFromTheOtherSide() {
        f.signIn("sara@example.com", "Sara12345")
        val omar = f.peer(2)
        val a = f.chat(1, 2)
        // The tap opens the quick bar; the quote button fills the reply bar.
        a.tap("Highlights from last night")               // the quick bar: reactions and quote
        a.quickBar(s(R.string.chat_quote_btn))
        assertTrue(a.text(R.id.tvReplyContent).contains("Highlights from last night"))
        a.write("Watched it")
        waitUntil(what = "reply") { a.texts().last() == "Watched it" }
        assertFalse(a.visible(R.id.layoutReplyBar))
        // "Highlights from last night" is message 4, the same id that Omar edits below, so the
        // reply points at 4.
        assertEquals(4, server(1, 1).last().getInt("reply_to_id"))
        assertTrue(a.row("Watched it").text(R.id.tvMsgReplyTo).contains("Highlights from last night"))
        a.tap("Watched it", long = true)
        pick(s(R.string.chat_edit_opt))
        // The edit dialog's only EditText is found through the dialog window's views.
        dialog().window!!.decorView.allViews().filterIsInstance<EditText>().first().setText("Watched it twice")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil(what = "edited") { a.texts().last() == "Watched it twice" }
        assertEquals(s(R.string.common_edited_tag), a.row("Watched it twice").text(R.id.tvMsgEdited))
        omar.await("message_edited") { it.getJSONObject("message").getString("content") == "Watched it twice" }
        assertTrue(server(1, 2).last().getBoolean("is_edited"))
        // Omar edits his message 4 over HTTP, and Sara's open screen shows the new text.
        TestServer.call("PUT", "/api/chat/messages/4", """{"user_id":2,"new_content":"Full highlights"}""")   // Omar edits his
        waitUntil(what = "his edit") { "Full highlights" in a.texts() }
    }

    @Test
    fun deleteForMeAndForEveryone() {
        f.signIn("sara@example.com", "Sara12345")
        val omar = f.peer(2)
        val a = f.chat(1, 2)
        val gone = s(R.string.chat_msg_deleted_banner)
        // My own message, for everyone: a "deleted" bubble on both sides.
        a.tap("أكيد! أراك هناك ⚽", long = true)
        pick(s(R.string.chat_delete_opt))
        pick(s(R.string.chat_del_everyone))
        waitUntil(what = "deleted banner") { gone in a.texts() }
        omar.await("message_deleted") { it.getInt("message_id") == 2 && it.getBoolean("for_everyone") }
        assertTrue(server(1, 2).first { it.getInt("id") == 2 }.getBoolean("is_deleted"))
        // Omar's message, for me only: it leaves my side and stays on his.
        a.tap("Hi Sara! Are you coming to the match?", long = true)
        pick(s(R.string.chat_delete_opt))
        // For Omar's message the delete option leads to a confirm dialog; its positive button
        // deletes for Sara alone.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil(what = "removed") { "Hi Sara! Are you coming to the match?" !in a.texts() }
        // After that, Sara (1) no longer gets message 1 from the server and Omar (2) still does.
        assertEquals(listOf(false, true), listOf(1, 2).map { u -> server(1, u).any { it.getInt("id") == 1 } })
        TestServer.call("DELETE", "/api/chat/messages/4?user_id=2&for_everyone=true")                         // Omar deletes his
        // Omar's delete for everyone turns message 4 into a banner too, so there are two banners,
        // for messages 2 and 4.
        waitUntil(what = "his delete") { "Highlights from last night" !in a.texts() && a.texts().count { it == gone } == 2 }
    }

    @Test
    fun reactionsToggleAndArriveFromTheOtherSide() {
        f.signIn("sara@example.com", "Sara12345")
        val a = f.chat(1, 2)
        // allViews lists the reaction layout itself first, so drop(1) leaves the chips. Every chip
        // is taken to be a TextView, labelled "😂" for one user and "😂 2" for two.
        val chips = { a.row("Highlights from last night").findViewById<View>(R.id.layoutReactions).allViews().drop(1).map { (it as TextView).text.toString() } }
        a.tap("Highlights from last night")
        a.quickBar("😂")
        waitUntil(what = "my reaction") { chips() == listOf("😂") }
        TestServer.call("POST", "/api/chat/messages/4/react", """{"user_id":2,"emoji":"😂"}""")
        waitUntil(what = "his reaction") { chips() == listOf("😂 2") }
        // Clicking Sara's own chip takes her reaction back, leaving Omar's alone.
        a.row("Highlights from last night").findViewById<ViewGroup>(R.id.layoutReactions).getChildAt(0).performClick()  // mine back
        waitUntil(what = "mine removed") { chips() == listOf("😂") }
        val r = server(1, 1).first { it.getInt("id") == 4 }.getJSONArray("reactions").getJSONObject(0)
        // Only Omar (2) is left in the reaction's user_ids.
        assertEquals("[2]", r.getJSONArray("user_ids").toString())
    }

    @Test
    fun chatMenuSavesPermissionsBlocksAndDeletesTheConversation() {
        f.signIn("sara@example.com", "Sara12345")
        val a = f.chat(1, 2)
        f.menu(a, R.id.action_chat_permissions)
        // Waits for the four-item permissions list; item 2 is voice messages, and clicking it
        // switches it off.
        waitUntil(what = "permissions dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.adapter?.count == 4 }
        dialog().listView.performItemClick(null, 2, 2)               // voice messages off
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        f.toast(s(R.string.chat_perms_saved))
        // The session token stored at sign-in is passed along to read Sara's saved permissions.
        val token = appContext.getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE).getString("SESSION_TOKEN", null)
        val perms = TestServer.json("GET", "/api/chat/1/permissions/1", token = token)
        // Only voice messages were switched off; voice calls stay allowed.
        assertEquals(listOf(false, true), listOf(perms.getBoolean("allow_voice_msg"), perms.getBoolean("allow_voice_call")))
        // Block: read-only, and the server refuses my messages; then unblock.
        f.menu(a, R.id.action_block_chat)
        f.toast(s(R.string.up_chat_blocked_ok))
        waitUntil(what = "blocked") { !a.visible(R.id.layoutInput) }
        assertEquals(s(R.string.chatlist_paused), a.text(R.id.tvPendingStatus))
        // While blocked, the server refuses Sara's own messages with 403.
        assertEquals(403, sendAs(1, 1, "\"content\":\"hi\""))
        // The same menu item unblocks.
        f.menu(a, R.id.action_block_chat)
        waitUntil(what = "unblocked") { a.visible(R.id.layoutInput) }
        // Delete the conversation: it leaves my inbox, not Omar's.
        f.menu(a, R.id.action_delete_chat)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        f.toast(s(R.string.chat_del_conv_ok))
        assertTrue(a.isFinishing)
        // Sara's (1) inbox keeps only conversation 2, while Omar's (2) still lists conversation 1.
        assertEquals(listOf(listOf(2), listOf(1)), listOf(1, 2).map { u -> inbox(u).map { it.getInt("id") } })
    }

    // ---------------------------------------------------------------- photo, video, voice note
    @Test
    fun photoAndVideoFromTheGalleryAreUploadedAndSent() {
        f.signIn("sara@example.com", "Sara12345")
        val a = f.chat(1, 2)
        // Opens the picker, chooses the option, then answers the activity's pending request with
        // the file. Using nextStartedActivityForResult keeps the request code the screen expects.
        val picked = { option: Int, file: File ->
            a.findViewById<View>(R.id.btnPickImage).performClick()
            pick(s(option))
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // The photo's bytes are fetched from the server's uploads, so the upload carries a real
        // image.
        picked(R.string.chat_pick_gallery, File(a.cacheDir, "pick.png").apply { writeBytes(URL(TestServer.url + "/uploads/post-match.png").readBytes()) })
        waitUntil(what = "photo message") { server(1, 2).last().getString("message_type") == "image" }
        assertTrue(URL(server(1, 2).last().getString("image_url")).readBytes().isNotEmpty())
        waitUntil(what = "photo bubble") { a.rows().last().findViewById<View>(R.id.imgMsgImage).visibility == View.VISIBLE }
        // The video file is 4096 bytes of the value 7 and is only checked by size after upload.
        picked(R.string.chat_vid_gallery, File(a.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(4096) { 7 }) })
        waitUntil(what = "video message") { server(1, 2).last().getString("message_type") == "video" }
        assertEquals(4096, URL(server(1, 2).last().getString("video_url")).readBytes().size)
        waitUntil(what = "video bubble") { a.rows().last().findViewById<View>(R.id.layoutMsgVideo).visibility == View.VISIBLE }
    }

    @Test
    fun voiceNoteIsRecordedUploadedSentAndPlayed() {
        f.signIn("sara@example.com", "Sara12345")
        f.grant(Manifest.permission.RECORD_AUDIO)
        val omar = f.peer(2)
        val a = f.chat(1, 2)
        val mic = a.findViewById<View>(R.id.btnRecordAudio)
        // A down followed at once by an up counts as a tap, which shows the fixed recording bar
        // instead of the input row.
        mic.touch(MotionEvent.ACTION_DOWN); mic.touch(MotionEvent.ACTION_UP)   // a tap: the fixed recording bar
        assertTrue(a.visible(R.id.layoutRecordingBar) && !a.visible(R.id.layoutInput))
        omar.await("recording") { it.getBoolean("active") }
        // What the recorder would have written (Robolectric's MediaRecorder writes nothing).
        val recorder = ChatActivity::class.java.getDeclaredField("mediaRecorder").apply { isAccessible = true }.get(a) as MediaRecorder
        // 3000 bytes are written to the recorder's output path; the server later serves the same
        // 3000 bytes.
        File(shadowOf(recorder).outputPath).writeBytes(ByteArray(3000) { 1 })
        // Real time passes before sending; the note then arrives with a duration of 1 second,
        // shown as "0:01".
        Thread.sleep(500)
        a.findViewById<View>(R.id.btnSendRecord).performClick()
        omar.await("recording") { !it.getBoolean("active") }
        val m = omar.await("new_message") { it.getJSONObject("message").getString("message_type") == "audio" }.getJSONObject("message")
        assertEquals(1, m.getInt("audio_duration"))
        assertEquals(3000, URL(m.getString("audio_url")).readBytes().size)
        waitUntil(what = "voice bubble") { a.rows().last().text(R.id.tvAudioDuration) == "0:01" }
        assertTrue(a.visible(R.id.layoutInput))
        // Registers the uploaded URL with ShadowMediaPlayer as 1000 ms long with no preparation
        // delay, so playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m.getString("audio_url")), ShadowMediaPlayer.MediaInfo(1000, 0))
        a.rows().last().findViewById<View>(R.id.btnAudioPlayPause).performClick()
        waitUntil(what = "playing") { a.rows().last().text(R.id.btnAudioPlayPause) == "⏸" }
    }

    @Test
    fun voiceMessagesResumeAfterAPauseAndShowProgressInTheirOwnRowsOnly() {
        f.signIn("sara@example.com", "Sara12345")
        (1..8).forEach { i ->
            assertEquals(200, sendAs(2, 1, "\"message_type\":\"audio\",\"audio_url\":\"/uploads/v$i.m4a\",\"audio_duration\":10"))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestServer.url + "/uploads/v$i.m4a"), ShadowMediaPlayer.MediaInfo(10000, 0))
        }
        val a = f.chat(1, 2)
        val rv = a.findViewById<RecyclerView>(R.id.recyclerMessages)
        val looper = shadowOf(Looper.getMainLooper())
        val voice = { rv.rows().filter { it.findViewById<View>(R.id.layoutMsgAudio).visibility == View.VISIBLE } }
        val shown = { row: View -> listOf(row.text(R.id.btnAudioPlayPause), row.text(R.id.tvAudioDuration)) }
        // Each tap idles the looper, so the row shows the new state at once.
        val tap = { i: Int -> voice()[i].findViewById<View>(R.id.btnAudioPlayPause).performClick(); looper.idle() }
        waitUntil(what = "voice rows") { voice().size == 8 }
        tap(7)
        waitUntil(what = "playing") { shown(voice()[7])[0] == "⏸" }
        // Advancing the main looper by 1 s moves playback to 0:01.
        looper.idleFor(Duration.ofMillis(1000))
        assertEquals(listOf("⏸", "0:01"), shown(voice()[7]))
        // Paused for 1 s, the row stays at 0:01.
        tap(7); looper.idleFor(Duration.ofMillis(1000))   // paused: the time stands
        assertEquals(listOf("▶", "0:01"), shown(voice()[7]))
        // After resuming, 2 more seconds make 1 + 2 = 0:03.
        tap(7); looper.idleFor(Duration.ofMillis(2000))   // resumed: it runs on
        assertEquals(listOf("⏸", "0:03"), shown(voice()[7]))
        // Starting row 6 stops row 7, which shows play and its full 0:10 again.
        tap(6)   // another message: the first one's row goes back to play and its length
        waitUntil(what = "second playing") { shown(voice()[6])[0] == "⏸" }
        looper.idleFor(Duration.ofMillis(500))
        assertEquals(listOf("▶", "0:10"), shown(voice()[7]))
        // Scrolled on a short screen until the playing row's holder shows another voice message: that row keeps its own length.
        val holder = rv.findContainingViewHolder(voice()[6])!!
        val playing = holder.adapterPosition
        // A 300 px list recycles holders as it scrolls, so the playing row's holder can be reused.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 300)
        val moved = { holder.itemView.parent != null && holder.adapterPosition != playing && holder.itemView.findViewById<View>(R.id.layoutMsgAudio).isShown }
        // Up to 120 steps of 40 px: 60 down, about 2400 px, then back up. It stops as soon as the
        // holder shows a different voice message.
        repeat(120) { n -> if (!moved()) rv.scrollBy(0, if (n < 60) 40 else -40) }   // down to the end, then back up
        assertTrue(moved())
        looper.idleFor(Duration.ofMillis(1000))
        // After 1 s, the reused holder must show that message's own ▶ and 0:10, not the progress
        // of the one still playing.
        assertEquals(listOf("▶", "0:10"), shown(holder.itemView))
    }

    @Test
    fun heldRecordingDraggedOntoSendIsDeletedAndATooShortOneIsNotSent() {
        f.signIn("sara@example.com", "Sara12345")
        f.grant(Manifest.permission.RECORD_AUDIO)
        val a = f.chat(1, 2)
        val mic = a.findViewById<View>(R.id.btnRecordAudio)
        val send = a.findViewById<TextView>(R.id.btnSendMessage)
        mic.touch(MotionEvent.ACTION_DOWN)
        // Holding for 300 ms starts recording with the hint row shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))   // held: recording with the hint row
        assertTrue(a.visible(R.id.layoutHoldRecHint))
        // The move and the lift happen over the centre of the send button in screen coordinates.
        val at = IntArray(2).also { send.getLocationOnScreen(it) }
        mic.touch(MotionEvent.ACTION_MOVE, at[0] + send.width / 2f, at[1] + send.height / 2f)
        // While the finger is over the send button, its label reads delete.
        assertEquals(s(R.string.chat_btn_delete), send.text.toString())
        mic.touch(MotionEvent.ACTION_UP, at[0] + send.width / 2f, at[1] + send.height / 2f)
        assertEquals(s(R.string.chat_voice_deleted), ShadowToast.getTextOfLatestToast())
        assertFalse(a.visible(R.id.layoutHoldRecHint))
        // No file starting with chat_voice_ is left in the cache directory.
        assertTrue(a.cacheDir.listFiles()!!.none { it.name.startsWith("chat_voice_") })
        // Sending right after a tap is too short; the server still holds the four seeded messages
        // afterwards.
        mic.touch(MotionEvent.ACTION_DOWN); mic.touch(MotionEvent.ACTION_UP)   // tap, then send at once: too short
        a.findViewById<View>(R.id.btnSendRecord).performClick()
        assertEquals(s(R.string.chat_rec_too_short), ShadowToast.getTextOfLatestToast())
        assertEquals(4, server(1, 1).size)
    }

    @Test
    fun peerWhoTurnedOffVoiceMessagesAndVideoCallsHidesThem() {
        // Set before sign-in: Sara (user 1) allows voice calls only and turns off voice messages,
        // video calls and video messages.
        TestServer.call("PUT", "/api/chat/1/permissions",
            """{"user_id":1,"allow_voice_call":true,"allow_video_call":false,"allow_voice_msg":false,"allow_video_msg":false}""")
        f.signIn("omar@example.com", "Omar12345")
        // Omar opens conversation 1, with Sara as the other side.
        val a = f.chat(1, 1)
        waitUntil(what = "Sara's permissions") { !a.visible(R.id.btnRecordAudio) }
        val menu = a.findViewById<MaterialToolbar>(R.id.toolbarChat).menu
        assertEquals(listOf(true, false), listOf(R.id.action_voice_call, R.id.action_video_call).map { menu.findItem(it).isVisible })
        a.findViewById<View>(R.id.btnPickImage).performClick()      // photos only
        // Only two picker options remain, the photo ones.
        assertEquals(2, dialog().listView.adapter.count)
        // The server also refuses a voice message from Omar with 403.
        assertEquals(403, sendAs(2, 1, "\"content\":\"\",\"message_type\":\"audio\",\"audio_url\":\"/uploads/x.m4a\""))
    }
}
