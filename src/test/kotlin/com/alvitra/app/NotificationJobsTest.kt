/*
 * Exercises notifications under Robolectric: the list and details screens, NotificationWorker run
 * through WorkManager, in-app sounds driven by WebSocket events, and the notification preferences.
 * setUp resets process-wide flags and the badge cache, registers the application as the sole
 * WebSocket listener, and makes the default notification sound playable by a ShadowMediaPlayer,
 * recording each player. Other users act through TestServer calls. Effects are read from the
 * NotificationManager shadow's tray, from sounds(), and from the server through unread() and the
 * notifications endpoint. Several tests check LAST_SHOWN_NOTIF_ID in SelaPrefs, the worker's
 * cursor.
 */
package com.alvitra.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The notifications list and details, the polling worker, in-app sounds and the preferences. */
@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {

    /**
     * One DataSource for the default notification URI serves both as the key for the registered
     * media info and as the match in sounds().
     */
    private val ringtone = DataSource.toDataSource(Settings.System.DEFAULT_NOTIFICATION_URI.toString())
    /**
     * Every ShadowMediaPlayer created during the test, added by the create listener set up in
     * setUp.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        startFresh()
        LocaleHelper.onLogoutReset(appContext)
        GuestAuthHelper.isGuestSession = false
        SelaWebSocketManager.listeners.clear()
        // The application object is registered as a listener after the list is cleared, so its
        // WebSocket handling is in place before any activity opens.
        SelaWebSocketManager.addListener(appContext as SelaApp)
        // These static flags survive between tests in the same process, so each is put back to its
        // default here.
        SelaApp.isAppInForeground = false
        NotificationHelper.isNotificationsScreenOpen = false
        NotificationHelper.activeConversationId = -1
        AdminMessagesActivity.isScreenOpen = false
        StorySessionStore.groups = ArrayList()
        // The badge counts are kept per process: ask the server again in this test.
        BottomNavBadgeHelper::class.java.getDeclaredField("countsUserId").apply { isAccessible = true }.setInt(null, -1)
        // Runs the androidx startup initializers, as the app's manifest provider would on a real
        // launch.
        AndroidxStartup.runInitializationProvider()
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The default notification sound, as a player the ringtone can start, at a volume one hears.
        val am = appContext.getSystemService(AudioManager::class.java)
        for (stream in listOf(AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION)) am.setStreamVolume(stream, 5, 0)
        // MediaInfo(500, 0) gives the ringtone a 500 ms duration and no preparation delay, so a
        // started player can complete.
        ShadowMediaPlayer.addMediaInfo(ringtone, ShadowMediaPlayer.MediaInfo(500, 0))
        ShadowMediaPlayer.setCreateListener { _, s -> players.add(s) }
    }

    @After
    fun tearDown() {
        // Waits for the app's calls to settle before the socket is closed.
        settleCalls()
        SelaWebSocketManager.disconnect()
    }

    // ---------------------------------------------------------------- helpers
    private val prefs get() = appContext.getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
    /**
     * Every notification currently posted, as the NotificationManager shadow records it; cancelled
     * ones disappear from it.
     */
    private val tray get() = shadowOf(appContext.getSystemService(NotificationManager::class.java)).allNotifications
    /** How often the notification sound started playing (then it completes, or its collected Ringtone releases it). */
    private fun sounds() = players.count { it.dataSource == ringtone && it.state in played }
    private val played = setOf(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED, ShadowMediaPlayer.State.END)
    private fun sara() = TestServer.signIn("sara@example.com", "Sara12345")
    /**
     * Unread count for user 1 as the server holds it.
     */
    private fun unread() = TestServer.json("GET", "/api/notifications/1/unread-count").getInt("unread_count")

    // Omar (id 2) acting on the server, as from his own phone.
    private fun omarLikesPost4() = TestServer.call("POST", "/api/posts/4/like", """{"user_id":2}""")
    private fun omarComments(text: String) = TestServer.call("POST", "/api/posts/4/comments", """{"user_id":2,"content":"$text"}""")
    private fun omarSays(text: String) = TestServer.call("POST", "/api/chat/1/messages/send", """{"sender_id":2,"content":"$text"}""")
    /**
     * Unfollow first, then follow, so a new follow event exists whatever the follow state was
     * before.
     */
    private fun omarFollowsAgain() {
        TestServer.call("DELETE", "/api/users/1/follow?follower_id=2")
        TestServer.call("POST", "/api/users/1/follow?follower_id=2")
    }

    /** Sara's second live story, which Omar comments on. */
    private fun sarasStoryCommentedByOmar(): Int {
        TestServer.call("POST", "/api/stories", """{"user_id":1,"story_type":"text","content":"Good morning"}""")
        // Only the second story's id is returned; the first exists so the commented story is not
        // the only one.
        val sid = TestServer.json("POST", "/api/stories", """{"user_id":1,"story_type":"text","content":"Coffee time"}""").getInt("story_id")
        TestServer.call("POST", "/api/stories/$sid/comments", """{"user_id":2,"content":"Enjoy!"}""")
        return sid
    }

    /** The notifications screen as the bottom bar opens it, with its list loaded and laid out. */
    private fun openList(rows: Int, intent: Intent? = null): Pair<ActivityController<NotificationsActivity>, RecyclerView> {
        // intent may be null, which builds the screen with a default intent. The wait is for the
        // exact count, so a list that reaches a different count times out.
        val c = Robolectric.buildActivity(NotificationsActivity::class.java, intent).setup()
        val rv = c.get().findViewById<RecyclerView>(R.id.recyclerNotifications)
        waitUntil(what = "$rows rows") { rv.adapter!!.itemCount == rows }
        return c to rv
    }

    private fun RecyclerView.row(i: Int): NotificationsAdapter.ViewHolder {
        // Measured and laid out at 1080 × 4000 px so the holder for position i exists; if it is
        // not laid out, the cast of null fails.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(i) as NotificationsAdapter.ViewHolder
    }

    /**
     * Depth-first search returning the first TextView whose whole text equals t, or null.
     */
    private fun View.withText(t: String): View? {
        if (this is TextView && text.toString() == t) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).withText(t)?.let { return it }
        return null
    }

    /** Runs NotificationWorker once under WorkManager and waits for it to finish. */
    private fun runWorker() {
        val wm = WorkManager.getInstance(appContext)
        // A one-off request, separate from the periodic unique work HomeActivity schedules, so the
        // worker can run on demand.
        val req = OneTimeWorkRequest.from(NotificationWorker::class.java)
        wm.enqueue(req)
        // Only SUCCEEDED ends the wait, so a failed run is never taken for a finished one.
        waitUntil(what = "worker run") { wm.getWorkInfoById(req.id).get()?.state == WorkInfo.State.SUCCEEDED }
    }

    /** Lets WebSocket events that may be on their way arrive. */
    private fun settle() = repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    // ---------------------------------------------------------------- the list
    @Test
    fun listShowsWhatOthersDidMarksItReadAndDeletes() {
        sara()
        // The four actions, in order like, comment, follow and message, give 8 notifications
        // together with the 4 seeded ones.
        omarLikesPost4(); omarComments("Nice phone"); omarFollowsAgain(); omarSays("Hi Sara")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val homeNav = home.findViewById<BottomNavigationView>(R.id.bottomNav)
        // The bottom bar's badge is expected to show all 8 as unread before the list is opened.
        waitUntil(what = "unread badge") { homeNav.getBadge(R.id.nav_notifications)?.number == 8 }
        homeNav.selectedItemId = R.id.nav_notifications
        // Selecting the item only starts the screen; the test builds it from that start request.
        val (c, rv) = openList(8, nextStarted(NotificationsActivity::class.java))
        val a = c.get()
        // The newest comes first, so the four rows are expected in reverse order of the actions:
        // message, follow, comment, like.
        val texts = (0 until 4).map { rv.row(it).tvMessage.text.toString() }
        assertEquals(listOf("أرسل لك Omar Haddad رسالة", "بدأ Omar Haddad بمتابعتك", "علّق Omar Haddad على منشورك",
            "أعجب Omar Haddad بمنشورك"), texts)
        assertEquals(View.VISIBLE, rv.row(0).unreadDot.visibility)        // unread until this visit
        // Opening the list marks everything read on the server, though the dot on row 0 still
        // shows for this visit.
        waitUntil(what = "all read on the server") { unread() == 0 }
        waitUntil(what = "badge cleared") { a.findViewById<BottomNavigationView>(R.id.bottomNav).getBadge(R.id.nav_notifications) == null }

        // Index 3 on the server is the like, the same item as row 3 on screen.
        val likeId = TestServer.json("GET", "/api/notifications/1").getJSONArray("notifications").getJSONObject(3).getInt("id")
        rv.row(3).btnDelete.performClick()
        waitUntil(what = "deleted") { ShadowToast.getTextOfLatestToast() == a.getString(R.string.notif_deleted_ok) }
        waitUntil(what = "7 rows") { rv.adapter!!.itemCount == 7 }
        val left = TestServer.json("GET", "/api/notifications/1").getJSONArray("notifications")
        assertTrue((0 until left.length()).none { left.getJSONObject(it).getInt("id") == likeId })

        // A new comment arrives while the list is open; mark-all reloads the list to 8 rows and
        // leaves nothing unread.
        omarComments("One more")
        a.findViewById<View>(R.id.btnMarkAllNotifRead).performClick()
        waitUntil(what = "mark-all toast") { ShadowToast.getTextOfLatestToast() == a.getString(R.string.notif_mark_all_ok) }
        waitUntil(what = "new row") { rv.adapter!!.itemCount == 8 }
        assertEquals(0, unread())
    }

    // ---------------------------------------------------------------- details and "go to"
    @Test
    fun detailsGoToThePostTheProfileTheChatAndTheWallet() {
        sara()
        // User 2's own session token is needed because the transfer is sent with it.
        val omarToken = TestServer.json("POST", "/api/login", """{"email":"omar@example.com","password":"Omar12345"}""").getString("session_token")
        TestServer.call("POST", "/api/wallet/transfer", """{"sender_id":2,"receiver_email":"sara@example.com","amount":500,"currency_code":"SYP_V"}""", omarToken)
        omarSays("Hi Sara"); omarFollowsAgain(); omarComments("Nice phone")
        // 4 seeded plus transfer, message, follow and comment make 8; newest first, rows 0 to 3
        // are comment, follow, message and the wallet transfer.
        val (list, rv) = openList(8)

        // Clicking a row starts the details screen, which is then built from that start request.
        fun details(row: Int, list: RecyclerView = rv): NotificationDetailsActivity {
            list.row(row).itemView.performClick()
            return Robolectric.buildActivity(NotificationDetailsActivity::class.java, nextStarted(NotificationDetailsActivity::class.java)).setup().get()
        }
        // Checks the go-to button's label, and that the click finishes the details screen, before
        // returning what it started.
        fun NotificationDetailsActivity.go(label: Int): Intent {
            val go = findViewById<TextView>(R.id.btnGoTo)
            assertEquals(getString(label), go.text.toString())
            go.performClick()
            assertTrue(isFinishing)
            return shadowOf(this).nextStartedActivity
        }

        // The comment: its details fetch the comment itself; the button opens the post at that comment.
        val d = details(0)
        assertEquals(d.getString(R.string.notif_type_cmt), d.findViewById<TextView>(R.id.tvDetailsType).text.toString())
        assertEquals(d.getString(R.string.common_from_fmt, "Omar Haddad"), d.findViewById<TextView>(R.id.tvDetailsActor).text.toString())
        waitUntil(what = "comment text") { d.findViewById<TextView>(R.id.tvDetailsMessage).text.endsWith(": Nice phone") }
        val post = d.go(R.string.notif_dest_post)
        assertEquals(PostDetailsActivity::class.java.name, post.component!!.className)
        assertEquals(4, post.getIntExtra("POST_ID", -1))
        // The two defaults differ (-1 and -2), so the check fails if either extra is missing
        // rather than passing on two absent values.
        assertEquals(d.intent.getIntExtra("NOTIF_COMMENT_ID", -1), post.getIntExtra("SCROLL_TO_COMMENT_ID", -2))

        val profile = details(1).go(R.string.notif_dest_follower)
        assertEquals(UserProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(2, profile.getIntExtra("USER_ID", -1))

        val chat = details(2).go(R.string.notif_dest_chat)
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(1, chat.getIntExtra("CONV_ID", -1))
        assertEquals(2, chat.getIntExtra("OTHER_ID", -1))

        assertEquals(WalletActivity::class.java.name, details(3).go(R.string.notif_dest_wallet).component!!.className)
        // Opening details and following their buttons leaves the list screen open.
        assertFalse(list.get().isFinishing)

        // Lina replies to Sara's comment on Omar's post: Sara's notification opens that post at the reply.
        val cid = TestServer.json("POST", "/api/posts/2/comments", """{"user_id":1,"content":"Great game"}""").getInt("comment_id")
        val rid = TestServer.json("POST", "/api/comments/$cid/reply", """{"user_id":3,"content":"Agreed"}""").getInt("comment_id")
        // A fresh list of 9 rows, with the reply notification at row 0.
        val reply = details(0, openList(9).second).go(R.string.notif_dest_post)
        assertEquals(listOf(2, rid), listOf(reply.getIntExtra("POST_ID", -1), reply.getIntExtra("SCROLL_TO_COMMENT_ID", -2)))
    }

    @Test
    fun trayTapOnAStoryCommentOpensTheStoryAndAGoneStoryTheList() {
        sara()
        val sid = sarasStoryCommentedByOmar()
        // Fetched synchronously through Retrofit; the first entry is the newest, the story comment
        // just made.
        val notif = RetrofitClient.getInstance().getNotifications(1).execute().body()!!.notifications.first()
        assertEquals("story_comment", notif.type)
        NotificationHelper.showSystemNotification(appContext, notif)
        // The tap's intent is read from the PendingIntent of the only tray notification.
        val tap = shadowOf(tray.single().contentIntent).savedIntent

        // tap: MainActivity -> HomeActivity -> the story, with its comments sheet asked for
        Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        val homeIntent = nextStarted(HomeActivity::class.java)
        Robolectric.buildActivity(HomeActivity::class.java, homeIntent).setup()
        val viewer = nextStarted(StoryViewerActivity::class.java)
        // The viewer is asked to open its comments sheet when it starts.
        assertEquals("comments", viewer.getStringExtra("AUTO_OPEN_SHEET"))
        val v = Robolectric.buildActivity(StoryViewerActivity::class.java, viewer).setup().get()
        assertFalse(v.isFinishing)
        assertEquals("Coffee time", v.findViewById<TextView>(R.id.tvSvBodyText).text.toString())

        // the same tap once the story is gone: the notifications list instead
        TestServer.call("DELETE", "/api/stories/$sid?user_id=1")
        // The same tap after the story is deleted, with FROM_SYSTEM_NOTIF added, lands on the
        // notifications list.
        Robolectric.buildActivity(HomeActivity::class.java, Intent(homeIntent).putExtra("FROM_SYSTEM_NOTIF", true)).setup()
        nextStarted(NotificationsActivity::class.java)
    }

    // ---------------------------------------------------------------- the polling worker
    @Test
    fun workerPostsANewNotificationOnceAndLogoutCancelsIt() {
        sara()
        // Opening HomeActivity schedules the periodic poll under its unique name.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val wm = WorkManager.getInstance(appContext)
        val poll = wm.getWorkInfosForUniqueWork("sela_notifications_poll_work").get().single()
        assertFalse(poll.state.isFinished)
        // Repeats every 15 minutes and needs a connected network.
        assertEquals(15 * 60_000L, poll.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, poll.constraints.requiredNetworkType)
        // The first run records the newest seeded id, 4, as its cursor, so the seeded items are
        // never posted.
        waitUntil(what = "baseline") { prefs.getInt("LAST_SHOWN_NOTIF_ID", -1) == 4 }   // the seed's 4 are old news

        omarComments("Nice phone")
        runWorker()
        val n = tray.single()
        val lctx = LocaleHelper.localizedContext(appContext)
        assertEquals(lctx.getString(R.string.notif_push_cmt), n.extras.getString(android.app.Notification.EXTRA_TITLE))
        assertEquals("علّق Omar Haddad على منشورك", n.extras.getString(android.app.Notification.EXTRA_TEXT))
        // A comment goes to the high-importance channel, and its tap carries the type and post id.
        assertEquals(NotificationHelper.CHANNEL_HIGH_ID, n.channelId)
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals("comment", tap.getStringExtra("NOTIF_TYPE"))
        assertEquals(4, tap.getIntExtra("NOTIF_POST_ID", -1))

        NotificationHelper.clearAllTrayNotifications(appContext)
        // The cursor already covers the comment, so clearing the tray and running again posts
        // nothing.
        runWorker()                                               // nothing new: nothing posted again
        assertTrue(tray.isEmpty())

        omarLikesPost4()
        runWorker()
        assertEquals(1, tray.size)
        // Logging out through the drawer cancels the unique poll and clears the tray; a later run
        // of the worker posts nothing.
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.nav_logout, 0)
        waitUntil(what = "poll cancelled") { wm.getWorkInfosForUniqueWork("sela_notifications_poll_work").get().single().state == WorkInfo.State.CANCELLED }
        assertTrue(tray.isEmpty())
        omarComments("After logout")
        runWorker()
        assertTrue(tray.isEmpty())
    }

    // ---------------------------------------------------------------- in-app sounds
    @Test
    fun realtimeEventsRingInTheAppExceptWhereSilenced() {
        sara()
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Sounds come from socket events, so the socket must be open before anything happens on
        // the server.
        waitUntil(what = "socket open") { SelaWebSocketManager.isConnected() }
        omarLikesPost4()
        waitUntil(what = "ring for the like") { sounds() == 1 }

        // In the open chat its message is silent; events arrive in order, so the comment's ring comes after it.
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(appContext, ChatActivity::class.java).putExtra("CONV_ID", 1).putExtra("OTHER_ID", 2)).setup()
        // The message in the open chat plays nothing, while the comment after it rings; events
        // arrive in order, so reaching 2 means the message has already been handled.
        omarSays("In the open chat"); omarComments("Nice phone")
        waitUntil(what = "ring for the comment") { sounds() == 2 }
        settle()
        assertEquals(2, sounds())
        // Pausing the chat makes its messages ring again.
        chat.pause()
        omarSays("Outside the chat")
        waitUntil(what = "ring for the message") { sounds() == 3 }

        TestServer.call("POST", "/_test/admin/chat/1/send", """{"content":"Hello from the staff"}""")
        // The admin message may ring more than once, so the count reached is captured rather than
        // fixed.
        waitUntil(what = "ring for the admin") { sounds() > 3 }
        val afterAdmin = sounds()

        // On the notifications screen new notifications are silent (a chat message still rings).
        val list = Robolectric.buildActivity(NotificationsActivity::class.java).setup()
        // On the list, the two likes are silent and only the message rings, adding exactly one.
        omarLikesPost4(); omarLikesPost4(); omarSays("While on the list")
        waitUntil(what = "ring for the message") { sounds() == afterAdmin + 1 }
        settle()
        assertEquals(afterAdmin + 1, sounds())
        list.pause()

        // With in-app sound off, neither the message nor the comment rings.
        NotificationPrefsHelper.setInAppSoundEnabled(appContext, false)
        omarSays("In-app sound off"); omarComments("Silent")
        settle()
        assertEquals(afterAdmin + 1, sounds())
    }

    // ---------------------------------------------------------------- preferences
    @Test
    fun settingsDialogSwitchesAreKeptAndObeyedByTheWorker() {
        sara()
        val (c, _) = openList(4)
        val a = c.get()
        a.findViewById<View>(R.id.btnOpenNotifSettings).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val root = dialog.window!!.decorView
        for (label in listOf(R.string.notif_pref_sound, R.string.notif_pref_cat_cmts)) {
            // Each switch is found by its label; both start on and are flipped off.
            val sw = root.withText(a.getString(label)) as SwitchMaterial
            assertTrue(sw.isChecked)
            sw.performClick()
        }
        // The choices are saved only by the positive button; idle() lets the screen update its
        // sound button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(a.getString(R.string.notif_sound_off), a.findViewById<TextView>(R.id.btnToggleNotifSound).text.toString())
        assertFalse(NotificationPrefsHelper.isSoundEnabled(appContext))
        // Reopening the dialog shows the saved state: comments off, likes still on.
        a.findViewById<View>(R.id.btnOpenNotifSettings).performClick()
        val again = (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView
        assertFalse((again.withText(a.getString(R.string.notif_pref_cat_cmts)) as SwitchMaterial).isChecked)
        assertTrue((again.withText(a.getString(R.string.notif_pref_cat_likes)) as SwitchMaterial).isChecked)
        ShadowDialog.getLatestDialog().dismiss()
        // The list screen is paused, as the worker stays silent while it is in use.
        c.pause()                                                 // the user leaves the list

        runWorker()                                               // first run: the baseline
        omarComments("Nice phone"); omarLikesPost4()
        runWorker()
        // Only the like is posted, on the vibrate channel, since sound is off but vibration is on.
        val n = tray.single()                                     // comments are off: only the like
        assertEquals("أعجب Omar Haddad بمنشورك", n.extras.getString(android.app.Notification.EXTRA_TEXT))
        assertEquals(NotificationHelper.CHANNEL_VIBRATE_ID, n.channelId)   // sound off, vibration on
    }

    // ---------------------------------------------------------------- rules and error paths
    @Test
    fun workerStaysQuietWhenOffOnTheListOrForTheOpenChatButTheCursorMoves() {
        sara()
        runWorker()
        assertEquals(4, prefs.getInt("LAST_SHOWN_NOTIF_ID", -1))

        // With the master switch off, the worker posts nothing but still advances its cursor.
        NotificationPrefsHelper.setMasterEnabled(appContext, false)
        omarLikesPost4()
        runWorker()
        assertTrue(tray.isEmpty())
        assertEquals(5, prefs.getInt("LAST_SHOWN_NOTIF_ID", -1))  // not shown later either
        NotificationPrefsHelper.setMasterEnabled(appContext, true)

        // While the list is in use, a new comment is not posted to the tray.
        val list = Robolectric.buildActivity(NotificationsActivity::class.java).setup()
        omarComments("Seen on the list")
        runWorker()
        assertTrue(tray.isEmpty())
        list.pause()

        // With conversation 1 open, its message is skipped, while user 3's message in conversation
        // 2 is the only one posted.
        Robolectric.buildActivity(ChatActivity::class.java,
            Intent(appContext, ChatActivity::class.java).putExtra("CONV_ID", 1).putExtra("OTHER_ID", 2)).setup()
        omarSays("In the open chat")
        TestServer.call("POST", "/api/chat/2/messages/send", """{"sender_id":3,"content":"Any news?"}""")
        runWorker()
        val lina = shadowOf(tray.single().contentIntent).savedIntent                   // only the other chat's message
        assertEquals(3, lina.getIntExtra("NOTIF_ACTOR_ID", -1))
        assertEquals(2, lina.getIntExtra("NOTIF_CONVERSATION_ID", -1))
    }

    @Test
    fun listWithoutAUserClosesAndAStaleDeleteChangesNothing() {
        // With no one signed in, the list closes itself at once.
        assertTrue(Robolectric.buildActivity(NotificationsActivity::class.java).setup().get().isFinishing)

        sara()
        val (c, rv) = openList(4)
        val id = TestServer.json("GET", "/api/notifications/1").getJSONArray("notifications").getJSONObject(0).getInt("id")
        // Deleted on the server before the app tries, so the app's own delete meets a missing
        // item.
        TestServer.call("DELETE", "/api/notifications/$id?user_id=1")          // deleted on another device
        rv.row(0).btnDelete.performClick()
        settle()
        // No toast, the row count unchanged at 4, and the screen still open: the failed delete
        // changes nothing.
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(4, rv.adapter!!.itemCount)
        assertFalse(c.get().isFinishing)
    }
}
