/*
 * Robolectric tests for voice and video calls and for the background connection service, all
 * driven through the shared ChatFixture against the test server. The app runs as user 1, and each
 * peer from f.peer is a second socket that sends signalling messages through the server's relay
 * and waits for the ones the app sends back. A call screen is opened either from the chat's call
 * menu or from the intent the app itself started. The tests then check its views, the static
 * isCallActive flag, toasts and notifications. Each test runs between the fixture's setUp and
 * tearDown, so no signed-in user or socket carries over from one test to the next.
 */
package com.alvitra.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Voice and video calls on the org.webrtc stand-in (offer and answer travel through the server's relay; the
 * stand-in connects once both descriptions are set) and the background connection service. Sara (1) is the app; Omar
 * (2) and Lina (3) are second sockets (PeerSocket).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class CallJobsTest {
    /**
     * Every test goes through this one fixture object: sign-in, permission grants, opening
     * activities, peers and toast checks.
     */
    private val f = ChatFixture

    @Before
    fun setUp() = f.setUp()

    @After
    fun tearDown() = f.tearDown()

    /**
     * A minimal audio-only session description that the peers send as their offer or answer; the
     * app only needs both descriptions set to count the call as connected.
     */
    private val sdp = "v=0\r\no=- 42 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\n"
    /**
     * Formats a string resource in the app's context, so expected texts follow the "en" qualifier
     * set on the class.
     */
    private fun s(id: Int, vararg args: Any) = appContext.getString(id, *args)
    private fun VoiceCallActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun VoiceCallActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private val nm get() = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Sara's call screen for Omar, opened from the chat's call menu. */
    private fun callFromChat(): VoiceCallActivity {
        // Opens the chat between users 1 and 2 and picks the voice call item from its menu.
        val chat = f.chat(1, 2)
        f.menu(chat, R.id.action_voice_call)
        val intent = nextStarted(VoiceCallActivity::class.java)
        // The defaults (true and -1) are chosen so that a missing extra fails these checks instead
        // of passing them.
        assertFalse(intent.getBooleanExtra("IS_INCOMING", true))
        assertEquals(2, intent.getIntExtra("PEER_ID", -1))
        return f.open(VoiceCallActivity::class.java, intent)
    }

    /** Sara's app in the foreground with its socket open. */
    private fun saraInTheForeground() {
        f.signIn("sara@example.com", "Sara12345")
        f.open(ChatListActivity::class.java)
        // Incoming offers reach the app only over this socket, so the tests below must not send
        // before it is connected.
        waitUntil(what = "socket") { SelaWebSocketManager.isConnected() }
    }

    // ---------------------------------------------------------------- calls
    @Test
    fun outgoingCallIsAnsweredConnectsAndIsHungUp() {
        f.signIn("sara@example.com", "Sara12345")
        f.grant(Manifest.permission.RECORD_AUDIO)
        val omar = f.peer(2)
        val call = callFromChat()
        // The relay delivers the app's offer to user 2 with the caller's id, display name and call
        // type, and the SDP the app generated.
        val offer = omar.await("call_offer")
        assertEquals(1, offer.getInt("from_user_id"))
        assertEquals("سارة أحمد", offer.getString("from_name"))
        assertEquals("audio", offer.getString("call_type"))
        assertTrue(offer.getString("sdp").contains("m=audio"))
        assertEquals(s(R.string.call_ringing), call.text(R.id.tvCallStatus))
        omar.send("call_answer", "to_user_id" to 1, "sdp" to sdp)
        // Once the answer is applied, the status changes from ringing to an elapsed-time counter;
        // for example "00:03" matches the two-digit, colon, two-digit pattern.
        waitUntil(what = "connected") { call.text(R.id.tvCallStatus).matches(Regex("\\d\\d:\\d\\d")) }
        assertTrue(VoiceCallActivity.isCallActive)
        // Hanging up must send call_end to the peer, finish the screen and clear isCallActive. All
        // three are checked, because a stale flag would make later calls look busy.
        call.findViewById<View>(R.id.btnHangupCall).performClick()
        omar.await("call_end") { it.getInt("from_user_id") == 1 }
        assertTrue(call.isFinishing)
        assertFalse(VoiceCallActivity.isCallActive)
    }

    @Test
    fun incomingVideoCallInTheForegroundOpensTheCallScreenAndIsAnswered() {
        saraInTheForeground()
        f.grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val omar = f.peer(2)
        // Because the app is in the foreground, it starts the call screen itself, and the offer
        // SDP is passed to it unchanged in the intent.
        omar.send("call_offer", "to_user_id" to 1, "conversation_id" to 1, "call_type" to "video", "sdp" to sdp)
        val intent = nextStarted(VoiceCallActivity::class.java)
        assertTrue(intent.getBooleanExtra("IS_INCOMING", false) && intent.getBooleanExtra("IS_VIDEO", false))
        assertEquals(sdp, intent.getStringExtra("OFFER_SDP"))
        val call = f.open(VoiceCallActivity::class.java, intent)
        assertEquals("Omar Haddad", call.text(R.id.tvCallName))
        assertEquals(s(R.string.call_incoming_vid), call.text(R.id.tvCallStatus))
        assertTrue(call.visible(R.id.layoutIncomingControls) && call.visible(R.id.layoutVideoExtraControls))
        call.findViewById<View>(R.id.btnAcceptCall).performClick()
        assertTrue(omar.await("call_answer").getString("sdp").contains("m=audio"))
        // The badge shows a lock, the peer's name and the elapsed time, so the "00:" prefix
        // matches during the first minute of the call.
        waitUntil(what = "connected") { call.text(R.id.tvCallModeBadge).startsWith("🔒 Omar Haddad • 00:") }
        omar.send("call_end", "to_user_id" to 1)
        f.toast(s(R.string.call_peer_ended))
        assertTrue(call.isFinishing)
    }

    @Test
    fun aSecondCallerGetsBusyAndTheFirstCallIsDeclined() {
        saraInTheForeground()
        val omar = f.peer(2)
        val lina = f.peer(3)
        omar.send("call_offer", "to_user_id" to 1, "conversation_id" to 1, "call_type" to "audio", "sdp" to sdp)
        val call = f.open(VoiceCallActivity::class.java, nextStarted(VoiceCallActivity::class.java))
        // While the first call is still ringing, a second offer is answered with call_busy to user
        // 3 and leaves the first call untouched.
        lina.send("call_offer", "to_user_id" to 1, "conversation_id" to 2, "call_type" to "audio", "sdp" to sdp)
        lina.await("call_busy") { it.getInt("from_user_id") == 1 }
        call.findViewById<View>(R.id.btnRejectCall).performClick()
        omar.await("call_reject") { it.getInt("from_user_id") == 1 }
        assertTrue(call.isFinishing)
        assertFalse(VoiceCallActivity.isCallActive)
    }

    @Test
    fun callsToAnOfflineUserOrToOneWhoBlockedTheChatEnd() {
        f.signIn("sara@example.com", "Sara12345")
        f.grant(Manifest.permission.RECORD_AUDIO)
        // User 2 has no socket open, so the call ends with the offline message.
        val offline = callFromChat()                 // Omar has no socket open
        f.toast(s(R.string.call_offline))
        assertTrue(offline.isFinishing)
        // User 2 blocks chat 1; the next call from the app ends with the blocked message.
        TestServer.call("POST", "/api/chat/block/1?blocker_id=2")
        val blocked = callFromChat()
        f.toast(s(R.string.call_rejected_blocked))
        assertTrue(blocked.isFinishing)
    }

    // ---------------------------------------------------------------- background connection service
    @Test
    fun homeStartsTheServiceWhichKeepsTheSocketAndLogoutStopsIt() {
        f.signIn("sara@example.com", "Sara12345")
        val home = f.open(HomeActivity::class.java)
        // Opening home starts SelaCallService; the started intent is reused below to build the
        // service.
        val started = shadowOf(f.app).nextStartedService
        assertEquals(SelaCallService::class.java.name, started.component!!.className)
        // A sticky restart in a fresh process (no socket yet) connects again and shows the ongoing notification.
        SelaWebSocketManager.disconnect()
        val svc = Robolectric.buildService(SelaCallService::class.java, started).create().get()
        assertEquals(Service.START_STICKY, svc.onStartCommand(null, 0, 1))
        waitUntil(what = "socket") { SelaWebSocketManager.isConnected() }
        val n = shadowOf(svc).lastForegroundNotification
        assertEquals("sela_bg_connection", n.channelId)
        assertEquals(s(R.string.call_svc_text), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNotNull(nm.getNotificationChannel("sela_incoming_call"))
        // Logout stops it; started again without a user, it stops itself.
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.nav_logout, 0)
        waitUntil(what = "service stopped") { shadowOf(f.app).nextStoppedService?.component?.className == SelaCallService::class.java.name }
        // With nobody signed in, a new start returns START_NOT_STICKY and the service stops
        // itself.
        assertEquals(Service.START_NOT_STICKY, svc.onStartCommand(null, 0, 2))
        assertTrue(shadowOf(svc).isStoppedBySelf)
    }

    @Test
    fun inTheBackgroundTheServiceShowsTheIncomingCallAsANotification() {
        f.signIn("sara@example.com", "Sara12345")
        f.grant(Manifest.permission.POST_NOTIFICATIONS)
        // The service is built with no activity open, so the app counts as being in the
        // background.
        val svc = Robolectric.buildService(SelaCallService::class.java).create().get()
        svc.onStartCommand(null, 0, 1)
        waitUntil(what = "socket") { SelaWebSocketManager.isConnected() }
        val omar = f.peer(2)
        // Sends an offer and returns the incoming-call notification (id 7002) once it is posted.
        // It is used twice, since the first call is ended before the tap.
        val ring = {
            omar.send("call_offer", "to_user_id" to 1, "conversation_id" to 1, "call_type" to "audio", "sdp" to sdp)
            waitUntil(what = "call notification") { shadowOf(nm).getNotification(7002) != null }
            shadowOf(nm).getNotification(7002)
        }
        val n = ring()
        assertEquals("sela_incoming_call", n.channelId)
        assertEquals(s(R.string.call_inc_voice_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(s(R.string.call_inc_from_fmt, "Omar Haddad"), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // In the background the call is only announced; no activity is started over other apps.
        assertNull(shadowOf(f.app).nextStartedActivity)       // nothing opens over other apps by itself
        // Omar gives up: the notification goes.
        omar.send("call_end", "to_user_id" to 1)
        waitUntil(what = "notification cancelled") { shadowOf(nm).getNotification(7002) == null }
        // He calls again and Sara taps the notification: the incoming screen opens and the notification goes.
        val intent: Intent = shadowOf(ring().fullScreenIntent).savedIntent
        assertEquals(VoiceCallActivity::class.java.name, intent.component!!.className)
        val call = f.open(VoiceCallActivity::class.java, intent)
        assertTrue(call.visible(R.id.layoutIncomingControls))
        assertEquals("Omar Haddad", call.text(R.id.tvCallName))
        assertNull(shadowOf(nm).getNotification(7002))
    }
}
