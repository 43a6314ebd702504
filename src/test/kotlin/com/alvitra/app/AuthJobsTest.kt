package com.alvitra.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alvitra.standin.ShadowCredentialManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.navigation.NavigationView
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Start, sign-in and account, run from the app's screens against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {

    /**
     * The order matters: the fresh start comes first, then the server and helper resets, and only
     * then the startup initializers, so whatever they start sees the reset state.
     */
    @Before
    fun setUp() {
        startFresh()
        // Without this, an account set by a Google test would carry into the next test, and Google
        // sign-in would find an account there.
        System.clearProperty(ShadowCredentialManager.ACCOUNT_PROPERTY)
        // Tests that need guest mode or a shorter cooldown post their own config on top of this
        // baseline.
        TestServer.call("POST", "/_test/config", """{"guest_mode_enabled": false, "resend_cooldown": 60}""")
        LocaleHelper.onLogoutReset(appContext)
        // These flags are static state the app reads when routing, so each test resets them;
        // configLoaded false makes the app treat the public config as not yet fetched.
        GuestAuthHelper.configLoaded = false
        GuestAuthHelper.guestModeEnabled = true
        GuestAuthHelper.isGuestSession = false
        AndroidxStartup.runInitializationProvider()
    }

    @After
    fun tearDown() {
        // Lets pending requests finish before the socket is closed, so no answer lands in the next
        // test.
        settleCalls()
        SelaWebSocketManager.disconnect()
    }

    /**
     * The preferences file where the app keeps USER_ID, IS_LOGGED_IN, SESSION_TOKEN, APP_LANG and
     * the other session keys the tests check.
     */
    private val prefs get() = appContext.getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)

    /**
     * Polls because these toasts follow a network answer; toasts raised by local checks are read
     * directly with getTextOfLatestToast.
     */
    private fun toastIs(text: String) = waitUntil(what = "toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * performClick returns false when the view has no click listener, so a button left unwired
     * fails here instead of silently doing nothing.
     */
    private fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())

    /**
     * A null intent builds the activity with its default intent, as a plain launch would.
     */
    private fun signInForm(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * Returns the intent RegisterActivity started for VerifyCodeActivity, so the caller can check
     * its extras and build the verify screen from it.
     */
    private fun registerThroughApp(email: String, password: String): Intent {
        val a = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        a.type(R.id.etRegEmail, email)
        a.type(R.id.etRegPassword, password)
        a.click(R.id.btnRegister)
        return nextStarted(VerifyCodeActivity::class.java)
    }

    /**
     * Reads the server's record of the account through a test-only endpoint, for fields such as
     * has_google and preferred_lang.
     */
    private fun serverUser(email: String) = TestServer.json("POST", "/_test/user", """{"email": "$email"}""").getJSONObject("user")

    /**
     * Asks the server for the sessions of the stored USER_ID with the given token; only a 200
     * counts as live, so a missing user id (-1) or a revoked token fails.
     */
    private fun sessionIsLive(token: String) = TestServer.call("GET", "/api/sessions/${prefs.getInt("USER_ID", -1)}", token = token).first == 200

    // ---------------------------------------------------------------- launch routing
    @Test
    fun savedSessionAndPostLinkOpenHomeThenThePost() {
        // A stored session makes MainActivity skip the form and route straight to HomeActivity.
        TestServer.signIn("sara@example.com", "Sara12345")
        // The post id 2 in the link must travel as OPEN_POST_ID to HomeActivity, which then opens
        // PostDetailsActivity with POST_ID 2.
        val main = signInForm(Intent(Intent.ACTION_VIEW, Uri.parse("https://posts.example/post/2")))
        assertTrue(main.isFinishing)
        val home = nextStarted(HomeActivity::class.java)
        assertEquals(2, home.getIntExtra("OPEN_POST_ID", -1))
        Robolectric.buildActivity(HomeActivity::class.java, home).setup()
        assertEquals(2, nextStarted(PostDetailsActivity::class.java).getIntExtra("POST_ID", -1))
    }

    @Test
    fun guestModeInServerConfigSendsLaunchToGuestHome() {
        // Overrides setUp's guest_mode_enabled false. With no stored session, launch then goes
        // straight to a guest HomeActivity instead of the form.
        TestServer.call("POST", "/_test/config", """{"guest_mode_enabled": true}""")
        val main = signInForm()
        val home = nextStarted(HomeActivity::class.java)
        assertTrue(home.getBooleanExtra(GuestAuthHelper.EXTRA_GUEST_MODE, false))
        assertTrue(main.isFinishing)
    }

    // ---------------------------------------------------------------- email sign-in
    @Test
    fun emailSignInStoresSessionAndOpensHome() {
        val a = signInForm()
        // The config says no guests: the guest card goes away.
        waitUntil { a.findViewById<View>(R.id.cardGuestBrowse).visibility == View.GONE }
        // The surrounding spaces must not stop the sign-in from succeeding.
        a.type(R.id.etEmail, " omar@example.com ")
        a.type(R.id.etPassword, "Omar12345")
        a.click(R.id.btnLogin)
        nextStarted(HomeActivity::class.java)
        assertTrue(a.isFinishing)
        toastIs("Welcome, omar")                      // Omar's account language is English
        assertEquals(2, prefs.getInt("USER_ID", -1))
        assertTrue(prefs.getBoolean("IS_LOGGED_IN", false))
        assertEquals("en", prefs.getString("APP_LANG", null))
        assertTrue(sessionIsLive(prefs.getString("SESSION_TOKEN", "")!!))
    }

    @Test
    fun signInRefusesEmptyFieldsWrongPasswordAndSuspendedAccount() {
        val a = signInForm()
        // A whitespace-only email counts as empty; the refusal comes before any request, so the
        // toast is read at once.
        a.type(R.id.etEmail, "   ")
        a.click(R.id.btnLogin)
        assertEquals(a.getString(R.string.auth_enter_email_pass), ShadowToast.getTextOfLatestToast())

        a.type(R.id.etEmail, "sara@example.com")
        a.type(R.id.etPassword, "wrong-pass1")
        a.click(R.id.btnLogin)
        // The server's detail for a wrong password is shown, in the app's language.
        toastIs("البريد الإلكتروني أو كلمة المرور غير صحيحة")   // the server's detail, in the app's language

        // The right password for an account the server holds as suspended still leaves the user on
        // the form, signed out.
        a.type(R.id.etEmail, "karim@example.com")
        a.type(R.id.etPassword, "Karim12345")
        a.click(R.id.btnLogin)
        toastIs(a.getString(R.string.auth_account_suspended))
        assertFalse(a.isFinishing)
        assertFalse(prefs.getBoolean("IS_LOGGED_IN", false))
    }

    // ---------------------------------------------------------------- Google sign-in
    @Test
    fun googleSignInFromTheButtonCreatesTheAccountAndOpensHome() {
        // The "Name <email>" form gives the fake account a display name, which ends up as
        // DISPLAY_NAME "Maya".
        System.setProperty(ShadowCredentialManager.ACCOUNT_PROPERTY, "Maya <maya@example.com>")
        val a = signInForm()
        // Waits for the public config before the click, since the Google request depends on the
        // client id it carries.
        settleCalls()   // the public config, with the server's Google client id
        a.click(R.id.btnGoogleLogin)
        nextStarted(HomeActivity::class.java)
        assertTrue(a.isFinishing)
        assertTrue(prefs.getBoolean("HAS_GOOGLE", false))
        assertEquals("Maya", prefs.getString("DISPLAY_NAME", null))
        assertTrue(sessionIsLive(prefs.getString("SESSION_TOKEN", "")!!))
        // The server created the account on first Google sign-in and marked it as linked to
        // Google.
        assertTrue(serverUser("maya@example.com").getBoolean("has_google"))
    }

    @Test
    fun googleSignInWithoutAnAccountOrForAnotherClientIdShowsWhy() {
        val a = signInForm()
        settleCalls()
        val btn = a.findViewById<MaterialButton>(R.id.btnGoogleLogin)
        val label = btn.text.toString()
        btn.performClick()
        // Waits for the re-enabled button as well as the toast; the check on the label below
        // confirms the button's text was restored after the attempt.
        waitUntil(what = "Google sign-in failure") { ShadowToast.getTextOfLatestToast() != null && btn.isEnabled }
        assertEquals(a.getString(R.string.auth_google_no_account), ShadowToast.getTextOfLatestToast())
        assertEquals(label, btn.text.toString())

        // The server now expects another client id: it refuses the token and its message shows.
        System.setProperty(ShadowCredentialManager.ACCOUNT_PROPERTY, "sara@example.com")
        // The fake account now exists, but the server checks tokens against another client id, so
        // the refusal comes from the server.
        TestServer.call("POST", "/_test/config", """{"google_client_id": "other.apps.googleusercontent.com"}""")
        btn.performClick()
        toastIs("رمز Google غير صالح")
        assertFalse(prefs.getBoolean("IS_LOGGED_IN", false))
    }

    // ---------------------------------------------------------------- register, verify, resend
    @Test
    fun registerSolvesTheChallengeThenTheMailedCodeActivatesTheAccount() {
        val verify = registerThroughApp("maya@example.com", "Maya12345")
        assertEquals("maya@example.com", verify.getStringExtra("EXTRA_EMAIL"))
        // A new address gets LOGIN_EXISTING false: activation leads back to the sign-in form, not
        // home.
        assertFalse(verify.getBooleanExtra("LOGIN_EXISTING", false))

        val v = Robolectric.buildActivity(VerifyCodeActivity::class.java, verify).setup().get()
        // An empty code is refused before any request.
        v.click(R.id.btnVerify)
        assertEquals(v.getString(R.string.verify_enter_code), ShadowToast.getTextOfLatestToast())
        v.type(R.id.etVerificationCode, TestServer.outboxCode("maya@example.com"))
        v.click(R.id.btnVerify)
        nextStarted(MainActivity::class.java)
        assertEquals(v.getString(R.string.verify_activated_ok), ShadowToast.getTextOfLatestToast())
        // Activation is confirmed on the server: the new account can sign in with its password.
        assertEquals(200, TestServer.call("POST", "/api/login", """{"email":"maya@example.com","password":"Maya12345"}""").first)
    }

    @Test
    fun registerRefusesWeakPasswordAndShowsServerRefusal() {
        val a = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val error = a.findViewById<android.widget.TextView>(R.id.tvRegisterError)
        a.type(R.id.etRegEmail, "maya@example.com")
        // Letters only breaks the letter-and-digit rule; the error shows in tvRegisterError, not a
        // toast, and no request is made.
        a.type(R.id.etRegPassword, "onlyletters")
        a.click(R.id.btnRegister)
        assertEquals(a.getString(R.string.reg_pw_letter_digit), error.text.toString())
        // Sara's address with another password: the server refuses it and its detail shows.
        a.type(R.id.etRegEmail, "sara@example.com")
        a.type(R.id.etRegPassword, "Other12345")
        a.click(R.id.btnRegister)
        waitUntil { error.text.toString() == "هذا البريد مسجّل مسبقاً" }
        assertEquals(View.VISIBLE, error.visibility)
    }

    @Test
    fun existingAccountCodeIsResentAndSignsIn() {
        // Omar's address already has an account, so registering with it must lead to verification
        // in LOGIN_EXISTING mode.
        TestServer.call("POST", "/_test/config", """{"resend_cooldown": 0}""")
        val verify = registerThroughApp("omar@example.com", "Omar12345")
        assertTrue(verify.getBooleanExtra("LOGIN_EXISTING", false))
        val v = Robolectric.buildActivity(VerifyCodeActivity::class.java, verify).setup().get()
        val resend = v.findViewById<Button>(R.id.btnResendVerifyCode)
        // Resend starts disabled; advancing the main looper's clock by 91 seconds lets the app's
        // wait run out.
        assertFalse(resend.isEnabled)
        val first = TestServer.outboxCode("omar@example.com")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91))
        assertTrue(resend.isEnabled)
        resend.performClick()
        // Polls the outbox until a different code arrives, so the first code is known to be stale
        // before it is tried.
        waitUntil(what = "a new code") { TestServer.outboxCode("omar@example.com") != first }
        v.type(R.id.etVerificationCode, first)
        v.click(R.id.btnVerify)
        // The first code is refused once a newer one has been sent.
        toastIs(v.getString(R.string.verify_code_invalid))   // only the newest code counts
        v.type(R.id.etVerificationCode, TestServer.outboxCode("omar@example.com"))
        v.click(R.id.btnVerify)
        nextStarted(HomeActivity::class.java)
        // The existing account is signed in directly after verification, with a session the server
        // accepts.
        assertEquals(2, prefs.getInt("USER_ID", -1))
        assertTrue(sessionIsLive(prefs.getString("SESSION_TOKEN", "")!!))
    }

    // ---------------------------------------------------------------- forgotten password
    @Test
    fun forgottenPasswordIsResetWithTheMailedCode() {
        val main = signInForm()
        main.click(R.id.tvForgotPassword)
        // The reset screen is built from the intent that the forgot-password link started.
        val f = Robolectric.buildActivity(ForgotPasswordActivity::class.java, nextStarted(ForgotPasswordActivity::class.java)).setup().get()
        f.click(R.id.btnSendCode)
        assertEquals(f.getString(R.string.fp_enter_email), ShadowToast.getTextOfLatestToast())
        f.type(R.id.etForgotEmail, "sara@example.com")
        f.click(R.id.btnSendCode)
        waitUntil { f.findViewById<View>(R.id.layoutResetStage).visibility == View.VISIBLE }
        assertEquals(View.GONE, f.findViewById<View>(R.id.layoutEmailStage).visibility)
        // A code shorter than six digits is refused locally, before any request.
        f.type(R.id.etResetCode, "123")
        f.click(R.id.btnResetPassword)
        assertEquals(f.getString(R.string.fp_code_6), ShadowToast.getTextOfLatestToast())
        f.type(R.id.etResetCode, TestServer.outboxCode("sara@example.com"))
        f.type(R.id.etNewPassword, "Fresh2024pw")
        f.click(R.id.btnResetPassword)
        waitUntil { f.isFinishing }
        // The lambda returns only the HTTP status, checked against the new and the old password.
        val login = { pw: String -> TestServer.call("POST", "/api/login", """{"email":"sara@example.com","password":"$pw"}""").first }
        assertEquals(200, login("Fresh2024pw"))
        assertEquals(401, login("Sara12345"))
    }

    // ---------------------------------------------------------------- guests
    @Test
    fun guestBrowsesAndIsAskedToSignInForAWriteAction() {
        TestServer.call("POST", "/_test/config", """{"guest_mode_enabled": true}""")
        // EXTRA_FORCE_AUTH_SCREEN keeps the form showing even though guest mode is on, unlike the
        // launch in guestModeInServerConfigSendsLaunchToGuestHome, so the guest button can be
        // pressed.
        val form = signInForm(Intent().putExtra(GuestAuthHelper.EXTRA_FORCE_AUTH_SCREEN, true))
        form.click(R.id.btnBrowseAsGuest)
        val homeIntent = nextStarted(HomeActivity::class.java)
        assertTrue(homeIntent.getBooleanExtra(GuestAuthHelper.EXTRA_GUEST_MODE, false))
        val home = Robolectric.buildActivity(HomeActivity::class.java, homeIntent).setup().get()
        // For a guest, the messages tab raises a sign-in prompt. Its positive button opens the
        // form with the auth screen forced, while home stays open behind it.
        home.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_messages
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(nextStarted(MainActivity::class.java).getBooleanExtra(GuestAuthHelper.EXTRA_FORCE_AUTH_SCREEN, false))
        assertFalse(home.isFinishing)
    }

    @Test
    fun guestWhoReadsAndScrollsIsCountedAsHuman() {
        val home = Robolectric.buildActivity(HomeActivity::class.java,
            Intent().putExtra(GuestAuthHelper.EXTRA_GUEST_MODE, true)).setup().get()
        val list = home.findViewById<RecyclerView>(R.id.recyclerPosts)
        waitUntil(what = "the feed") { (list.adapter?.itemCount ?: 0) > 3 }
        // Two taps, four seconds of reading and two small scrolls; the server must then record
        // exactly one counted visit.
        repeat(2) {
            val t = SystemClock.uptimeMillis()
            home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 300f, 0))
            home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50f, 300f, 0))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        repeat(2) { list.scrollBy(0, 40); shadowOf(Looper.getMainLooper()).idle() }
        waitUntil(what = "the visit counted") { TestServer.json("GET", "/_test/visits").getInt("count") == 1 }
    }

    // ---------------------------------------------------------------- forced logout, logout
    @Test
    fun revokedSessionLogsOutToTheSignInForm() {
        // Two sessions for Sara: the second one revokes the first, which is the one stored on the
        // device.
        val mine = TestServer.signIn("sara@example.com", "Sara12345")
        val other = TestServer.json("POST", "/api/login", """{"email":"sara@example.com","password":"Sara12345"}""")
        TestServer.call("DELETE", "/api/sessions/${mine.session_id}?user_id=1", token = other.getString("session_token"))
        // Opening home with the revoked stored session sends the user to the form with the auth
        // screen forced and clears the signed-in flag.
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        val main = nextStarted(MainActivity::class.java)
        assertTrue(main.getBooleanExtra(GuestAuthHelper.EXTRA_FORCE_AUTH_SCREEN, false))
        assertFalse(prefs.getBoolean("IS_LOGGED_IN", false))
        // The toast is compared through the app's localized context, since it is shown in the
        // app's language, not the test's.
        val lctx = LocaleHelper.localizedContext(appContext)
        assertEquals(lctx.getString(R.string.common_session_revoked), ShadowToast.getTextOfLatestToast())
        val form = signInForm(main)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.etEmail).visibility)
    }

    @Test
    fun drawerLogoutClearsTheSessionAndClosesTheSocket() {
        TestServer.signIn("sara@example.com", "Sara12345")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The socket must be open first, so the check after logout shows that logout closed it.
        waitUntil(what = "socket open") { SelaWebSocketManager.isConnected() }
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.nav_logout, 0)
        val main = nextStarted(MainActivity::class.java)
        assertTrue(main.getBooleanExtra(GuestAuthHelper.EXTRA_FORCE_AUTH_SCREEN, false))
        assertTrue(home.isFinishing)
        assertFalse(prefs.contains("SESSION_TOKEN"))
        assertFalse(SelaWebSocketManager.isConnected())
    }

    // ---------------------------------------------------------------- language
    @Test
    fun signInScreenSwitchesLanguageAndDirection() {
        // The controller is kept because switching language recreates the activity; c.get() then
        // returns the new instance.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("تسجيل الدخول", c.get().findViewById<Button>(R.id.btnLogin).text.toString())
        assertEquals(View.LAYOUT_DIRECTION_RTL, c.get().window.decorView.layoutDirection)
        c.get().click(R.id.btnAuthLangEn)
        shadowOf(Looper.getMainLooper()).idle()               // the activity is recreated
        assertEquals("Log in", c.get().findViewById<Button>(R.id.btnLogin).text.toString())
        assertEquals(View.LAYOUT_DIRECTION_LTR, c.get().window.decorView.layoutDirection)
        // The chosen language button is drawn at full opacity.
        assertEquals(1f, c.get().findViewById<View>(R.id.btnAuthLangEn).alpha)
        c.get().click(R.id.btnAuthLangAr)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("تسجيل الدخول", c.get().findViewById<Button>(R.id.btnLogin).text.toString())
        assertEquals(View.LAYOUT_DIRECTION_RTL, c.get().window.decorView.layoutDirection)
    }

    @Test
    fun signedInUsersLanguageChoiceIsSavedOnTheServer() {
        TestServer.signIn("sara@example.com", "Sara12345")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.nav_language, 0)
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 1 of the picker is English; the choice must reach the server's preferred_lang and
        // be stored as APP_LANG.
        picker.listView.performItemClick(null, 1, 1)
        toastIs("Language changed")
        waitUntil(what = "language saved") { serverUser("sara@example.com").getString("preferred_lang") == "en" }
        assertEquals("en", prefs.getString("APP_LANG", null))
    }

    // ---------------------------------------------------------------- realtime socket
    @Test
    fun appConnectsTheSocketForAStoredUserAndEventsReachListeners() {
        TestServer.signIn("sara@example.com", "Sara12345")
        (appContext as SelaApp).onCreate()            // the app's start with a stored user
        waitUntil(what = "socket open") { SelaWebSocketManager.isConnected() }
        val events = mutableListOf<Pair<String, JSONObject>>()
        val listener = object : SelaWebSocketManager.EventListener {
            override fun onWebSocketEvent(event: String, data: JSONObject) { events += event to data }
        }
        SelaWebSocketManager.addListener(listener)
        // Omar's device ends a call with Sara: the server relays it to her socket.
        val omar = OkHttpClient().newWebSocket(Request.Builder().url(TestServer.url.replace("http", "ws") + "/ws/user/2").build(),
            object : WebSocketListener() {})
        try {
            waitUntil(what = "call_end relayed") {
                // Sent on every poll, 50 ms apart, because a message sent before both sockets are
                // open would not be relayed; only the first relayed event is checked.
                omar.send("""{"type":"call_end","to_user_id":1,"conversation_id":0}""")
                Thread.sleep(50)
                events.any { it.first == "call_end" }
            }
            // from_user_id 2 shows the server stamped the sender as Omar.
            assertEquals(2, events.first { it.first == "call_end" }.second.getInt("from_user_id"))
        } finally {
            // Closes with the normal code 1000 and removes the listener, even on failure, so no
            // events reach later tests.
            omar.close(1000, null)
            SelaWebSocketManager.removeListener(listener)
        }
    }
}
