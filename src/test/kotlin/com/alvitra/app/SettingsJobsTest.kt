/*
 * Drives the Settings and Privacy screens under Robolectric against TestServer, and checks both
 * what the views show and what the server and the SelaPrefs preferences hold afterwards. Each test
 * starts from startFresh and signs a seeded account in, either by password through TestServer or
 * by the Google path that stores the session through GoogleAuthHelper. It then forces the app
 * language to English, builds the activity and waits until the server's data has reached its
 * fields. Helpers walk dialog view trees to find fields, texts and switches, and step the main
 * looper where the screens use delays. tearDown lets pending calls settle before it disconnects
 * the shared SelaWebSocketManager.
 */
package com.alvitra.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.Base64
import javax.imageio.ImageIO

/**
 * The Settings screen (username, phone, password, sessions, display name, images, language,
 * notification switches) and the Privacy screen, run against the stand-in server. Sara (id 1) has a password, an
 * avatar and a cover; Hadi (id 6) signs in with Google only.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class SettingsJobsTest {

    /**
     * Runs before every test, so each test begins from the same seeded server and app state.
     */
    @Before
    fun setUp() {
        startFresh()
    }

    @After
    fun tearDown() {
        // Runs first so that answers still in flight from this test are handled before the socket
        // closes and the next test resets state.
        settleCalls()
        // SelaWebSocketManager is a shared object; left connected, it would carry a live
        // connection into the next test.
        SelaWebSocketManager.disconnect()
    }

    /**
     * A getter rather than a stored value, so each access reads the SelaPrefs file of the current
     * appContext, the same file the app uses for session and language.
     */
    private val prefs get() = appContext.getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
    /**
     * Resolves strings in the test's context; with the en qualifier and APP_LANG set to en, this
     * gives the English texts the screens show.
     */
    private fun str(id: Int, vararg args: Any) = appContext.getString(id, *args)

    /** Signs a seeded user in (English app language); returns the session token. */
    private fun signIn(email: String, password: String): String {
        // The !! makes a sign-in without a token fail here rather than later inside a screen.
        val token = TestServer.signIn(email, password).session_token!!
        // commit, not apply, so the language is written before any activity reads it in onCreate.
        prefs.edit().putString("APP_LANG", "en").commit()
        return token
    }

    /** Google sign-in as the app keeps it, with the stand-in's unsigned ID token. */
    private fun signInWithGoogle(email: String): String {
        // Only the middle segment of the token carries data: URL-safe Base64 of a JSON object with
        // the email, without padding. For the address x it decodes to {"email":"x"}; the outer
        // parts are the literal h and s.
        val claims = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"email":"$email"}""".toByteArray())
        val (code, body) = TestServer.call("POST", "/api/auth/google", """{"id_token":"h.$claims.s","device_name":"test"}""")
        // check throws IllegalStateException with the response body as its message, so a refused
        // sign-in reports the server's reason.
        check(code == 200) { body }
        val r = com.google.gson.Gson().fromJson(body, LoginResponse::class.java)
        // The parsed LoginResponse goes through the app's own GoogleAuthHelper.persistUserSession,
        // so the stored session matches what the app keeps after a Google sign-in.
        GoogleAuthHelper.persistUserSession(appContext, r.user, r.session_token)
        // Set after the session is persisted so the language is English whatever the stored
        // profile contains.
        prefs.edit().putString("APP_LANG", "en").commit()
        return r.session_token!!
    }

    /**
     * setup takes the activity through create, start, resume and visible before it is returned,
     * with an explicit intent for the class.
     */
    private fun <A : Activity> open(cls: Class<A>): A = Robolectric.buildActivity(cls, Intent(appContext, cls)).setup().get()

    /** Settings once the server's profile has filled the username field. */
    private fun settings(username: String): SettingsActivity = open(SettingsActivity::class.java).also { s ->
        waitUntil(what = "profile loaded") { s.etUsername.text.toString() == username }
    }

    /**
     * Reads the server's copy of a profile, which shows that a save reached the server and not
     * only the screen.
     */
    private fun me(uid: Int, token: String) = TestServer.json("GET", "/api/user/profile/$uid", token = token).getJSONObject("user")
    /**
     * Always reads user 1's privacy settings, the account the privacy tests sign in with.
     */
    private fun privacy(token: String) = TestServer.json("GET", "/api/user/privacy/1", token = token)

    /** The toast was shown (another screen's late toast may come after it). */
    private fun toastIs(text: String) = waitUntil(what = "toast '$text'") { ShadowToast.showedToast(text) }

    /**
     * Casts the most recent dialog; if the latest dialog is of any other type, this throws
     * ClassCastException.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Depth-first search that returns every view of the given type, in child order, starting with
     * the receiver. Children of a matching view are not searched. submitPassword relies on this
     * order to treat the results as current, new and confirm.
     */
    private fun <V : View> View.all(cls: Class<V>): List<V> = when {
        cls.isInstance(this) -> listOf(cls.cast(this)!!)
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).all(cls) }
        else -> emptyList()
    }

    /**
     * Counts only shown texts, so messages in GONE views or hidden parents are left out; the
     * password tests read their inline error messages through this.
     */
    private fun dialogTexts() = dialog().window!!.decorView.all(TextView::class.java).filter { it.isShown }.map { it.text.toString() }

    /** Types into the username field and lets the 380 ms debounce run out. */
    private fun typeUsername(s: SettingsActivity, name: String) {
        s.etUsername.setText(name)
        // Idling the clock 400 ms, just past the debounce, runs the delayed availability check.
        // With less time the task stays queued and the icon does not change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    private fun usernameIcon(s: SettingsActivity): Int? {
        // The verdict is read from the layout's end icon rather than from any text.
        val til = s.findViewById<TextInputLayout>(R.id.tilSettingsUsername)
        // createdFromResId gives the drawable resource the icon came from. null means the icon is
        // hidden, which is what an empty field shows.
        return if (til.isEndIconVisible) shadowOf(til.endIconDrawable).createdFromResId else null
    }

    /** The password dialog's fields (current, new, confirm) filled, then its save button. */
    private fun submitPassword(current: String, new: String, confirm: String = new) {
        shadowOf(Looper.getMainLooper()).idle() // the dialog's show listener sets the save button's checks
        val fields = dialog().window!!.decorView.all(TextInputEditText::class.java)
        // The indexes rely on all returning the three TextInputEditText fields in layout order.
        fields[0].setText(current); fields[1].setText(new); fields[2].setText(confirm)
        // The dialog stays open after an invalid click, as the refusal test shows, so the same
        // dialog can be filled and submitted again.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * Keeps only the HTTP status: 200 for accepted credentials and 401 for refused ones, which is
     * what the password tests compare.
     */
    private fun loginCode(email: String, password: String) =
        TestServer.call("POST", "/api/login", """{"email":"$email","password":"$password"}""").first

    // ----------------------------------------------------------------

    @Test
    fun usernameIsCheckedLiveAndSaved() {
        val token = signIn("sara@example.com", "Sara12345")
        val s = settings("sara")
        // Right after loading, the field holds the account's own username, which shows as
        // available.
        assertEquals(R.drawable.ic_username_available, usernameIcon(s))

        // omar belongs to another seeded account, so the debounced check marks it taken.
        typeUsername(s, "omar")
        waitUntil(what = "taken icon") { usernameIcon(s) == R.drawable.ic_username_taken }
        typeUsername(s, "sara.new")
        waitUntil(what = "available icon") { usernameIcon(s) == R.drawable.ic_username_available }

        // The save is clicked after the live check has shown the name as available.
        s.findViewById<View>(R.id.btnSaveUsername).performClick()
        s.etUsername.setText("sara.next")   // typed on while the save is on its way
        toastIs(str(R.string.settings_name_updated))
        // The next line's typing changes nothing: the server and prefs still hold sara.new, so the
        // save sends the value read at the moment of the click.
        assertEquals("sara.new", me(1, token).getString("username"))
        assertEquals("sara.new", prefs.getString("USERNAME", null))
        // Saving the username leaves DISPLAY_NAME as the account's display name, so one field's
        // save does not overwrite the other.
        assertEquals("سارة أحمد", prefs.getString("DISPLAY_NAME", null))
    }

    @Test
    fun leavingBeforeTheProfileAnswersIsQuiet() {
        signIn("sara@example.com", "Sara12345")
        // Creates and destroys the activity before the profile request can answer; the test passes
        // if the late answer causes no crash.
        Robolectric.buildActivity(SettingsActivity::class.java).create().destroy()
        settleCalls()   // the profile's answer (with Sara's avatar) reaches the closed screen
    }

    @Test
    fun usernameRulesShortUnchangedAndTakenOnSave() {
        signIn("sara@example.com", "Sara12345")
        val s = settings("sara")
        val save = s.findViewById<View>(R.id.btnSaveUsername)
        s.etUsername.setText("ab")
        // Two characters are under the three-character minimum, so the icon shows taken at once,
        // with no looper idle and no server check.
        assertEquals(R.drawable.ic_username_taken, usernameIcon(s))
        save.performClick()
        // The refusal is local: the toast is already there right after the click.
        assertEquals(str(R.string.settings_name_min3), ShadowToast.getTextOfLatestToast())
        s.etUsername.setText("")
        // An empty field hides the end icon entirely instead of showing either verdict.
        assertEquals(null, usernameIcon(s))

        s.etUsername.setText("sara")
        save.performClick()
        // Saving the current username is refused locally with the unchanged toast.
        assertEquals(str(R.string.settings_name_unchanged), ShadowToast.getTextOfLatestToast())

        // Saved before the live check answers: the server's 409 is shown and the field marked taken.
        s.etUsername.setText("lina")
        // No looper idle happens between setText and the click, so the taken icon checked
        // afterwards can only come from the save's own error handling.
        save.performClick()
        toastIs("This username is taken")
        assertEquals(R.drawable.ic_username_taken, usernameIcon(s))
    }

    // ----------------------------------------------------------------

    @Test
    fun phoneNumberIsChanged() {
        val token = signIn("sara@example.com", "Sara12345")
        val s = settings("sara")
        assertEquals("+963933000001", s.etPhone.text.toString())
        // The surrounding spaces are deliberate: the server and prefs receive the trimmed number.
        s.etPhone.setText(" +963944111222 ")
        s.findViewById<View>(R.id.btnSavePhone).performClick()
        toastIs(str(R.string.settings_phone_updated))
        assertEquals("+963944111222", me(1, token).getString("phone"))
        assertEquals("+963944111222", prefs.getString("PHONE", null))
    }

    @Test
    fun phoneUnchangedOrInvalidIsRefused() {
        val token = signIn("sara@example.com", "Sara12345")
        val s = settings("sara")
        val save = s.findViewById<View>(R.id.btnSavePhone)
        // With the loaded number untouched, saving is refused locally and the toast can be read at
        // once.
        save.performClick()
        assertEquals(str(R.string.settings_phone_unchanged), ShadowToast.getTextOfLatestToast())
        s.etPhone.setText("call me")
        save.performClick()
        // The text is sent, and the server's own refusal message is shown as the toast; the stored
        // phone stays as seeded.
        toastIs("The phone number is not valid")
        assertEquals("+963933000001", me(1, token).getString("phone"))
    }

    // ----------------------------------------------------------------

    @Test
    fun passwordIsChanged() {
        signIn("sara@example.com", "Sara12345")
        val s = settings("sara")
        assertEquals(str(R.string.settings_pw_change_title), s.findViewById<TextView>(R.id.tvSettingsPasswordTitle).text.toString())
        // An account that has a password gets the change title and no quick-add button.
        assertEquals(View.GONE, s.findViewById<View>(R.id.btnQuickAddPassword).visibility)
        s.findViewById<View>(R.id.btnChangePassword).performClick()
        submitPassword("Sara12345", "Sara2025new")
        toastIs("Password changed")
        // dialog() still returns the password dialog, which is dismissed after a successful
        // change.
        assertFalse(dialog().isShowing)
        // Logging in through the API confirms that the new password works and the old one is
        // refused.
        assertEquals(200, loginCode("sara@example.com", "Sara2025new"))
        assertEquals(401, loginCode("sara@example.com", "Sara12345"))
    }

    @Test
    fun googleOnlyAccountAddsAPasswordThenFindsTheForgotLink() {
        val token = signInWithGoogle("hadi@example.com")
        val s = settings("hadi")
        val quickAdd = s.findViewById<View>(R.id.btnQuickAddPassword)
        // This account has no password, so the screen shows the quick-add button and the set
        // title.
        assertEquals(View.VISIBLE, quickAdd.visibility)
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.tvSettingsGoogleBadge).visibility)
        assertEquals(str(R.string.settings_pw_set_title), s.findViewById<TextView>(R.id.tvSettingsPasswordTitle).text.toString())

        quickAdd.performClick()
        val texts = dialogTexts()
        // In set mode the dialog has no forgot link, and the first field's layout (the current
        // password) is hidden, so the current password is submitted empty.
        assertFalse(str(R.string.settings_pw_forgot_link) in texts)
        assertFalse(dialog().window!!.decorView.all(TextInputLayout::class.java)[0].isShown)
        submitPassword("", "Hadi2025pw")
        toastIs("Password saved")
        // After saving, the server reports has_password and the new password logs in.
        assertTrue(me(6, token).getBoolean("has_password"))
        assertEquals(200, loginCode("hadi@example.com", "Hadi2025pw"))
        // The screen switches to change mode in place, without being reopened.
        assertEquals(View.GONE, quickAdd.visibility)
        assertEquals(str(R.string.settings_pw_change_title), s.findViewById<TextView>(R.id.tvSettingsPasswordTitle).text.toString())

        // Now that a password exists, the dialog offers the reset screen with the account's email.
        s.findViewById<View>(R.id.btnChangePassword).performClick()
        // single fails unless exactly one TextView carries the forgot-link text, so in change mode
        // the link appears exactly once.
        dialog().window!!.decorView.all(TextView::class.java).single { it.text == str(R.string.settings_pw_forgot_link) }.performClick()
        val next = shadowOf(s).nextStartedActivity
        assertEquals(ForgotPasswordActivity::class.java.name, next.component!!.className)
        // The started intent targets ForgotPasswordActivity and passes the account's email as
        // PREFILL_EMAIL.
        assertEquals("hadi@example.com", next.getStringExtra("PREFILL_EMAIL"))
    }

    @Test
    fun passwordDialogChecksItsFieldsAndShowsTheServersRefusal() {
        signIn("sara@example.com", "Sara12345")
        val s = settings("sara")
        s.findViewById<View>(R.id.btnChangePassword).performClick()
        // These four invalid submissions are checked without any wait, so the validation runs
        // locally in the dialog before any request. Each leaves the dialog open with its message
        // shown inside it.
        submitPassword("", "Sara2025new")
        assertTrue(str(R.string.settings_enter_pw) in dialogTexts())
        submitPassword("Sara12345", "short1")
        assertTrue(str(R.string.reg_pw_min_len) in dialogTexts())
        submitPassword("Sara12345", "lettersonly")
        assertTrue(str(R.string.reg_pw_letter_digit) in dialogTexts())
        // The confirm field differs from the new password only in the case of one letter, so the
        // comparison is case-sensitive.
        submitPassword("Sara12345", "Sara2025new", "Sara2025neW")
        assertTrue(str(R.string.settings_pw_mismatch) in dialogTexts())
        submitPassword("Wrong12345", "Sara2025new")
        // A wrong current password passes every local check and reaches the server. The server's
        // refusal text then appears inside the dialog.
        waitUntil(what = "server refusal") { "The current password is wrong" in dialogTexts() }
        assertTrue(dialog().isShowing)
        // The dialog is still open and the original password still logs in, so the refused change
        // stored nothing.
        assertEquals(200, loginCode("sara@example.com", "Sara12345"))
    }

    // ----------------------------------------------------------------

    @Test
    fun sessionsListMarksThisDevice() {
        // A fixed ANDROID_ID gives this device a known identity for the login made through the
        // app's form below.
        Settings.Secure.putString(appContext.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c0d1e2b4a67")
        // Sara signs in on this device through the app's login form ...
        val m = open(MainActivity::class.java)
        m.findViewById<EditText>(R.id.etEmail).setText("sara@example.com")
        m.findViewById<EditText>(R.id.etPassword).setText("Sara12345")
        m.findViewById<View>(R.id.btnLogin).performClick()
        waitUntil(what = "signed in") { prefs.getInt("USER_ID", -1) == 1 }
        // Set after the login so that the screens opened next use English.
        prefs.edit().putString("APP_LANG", "en").commit()
        // ... and earlier on another phone.
        TestServer.call("POST", "/api/login", """{"email":"sara@example.com","password":"Sara12345","device_name":"Samsung Galaxy S23"}""")

        val s = settings("sara")
        s.findViewById<View>(R.id.btnManageSessions).performClick()
        // One row a session: "brand model[ (this device)]" over the last-active date.
        val rows = { dialog().window!!.decorView.all(TextView::class.java).map { it.text.toString() }.filter { "\n" in it }.map { it.lines().first() } }
        waitUntil(what = "sessions listed") { rows().size == 2 }
        val suffix = str(R.string.settings_session_current_suffix)
        // Exactly one row carries the current-device suffix; the only other row is the second
        // device, listed by its name alone.
        assertEquals(listOf("Samsung Galaxy S23"), rows().filter { !it.endsWith(suffix) })
        assertEquals(1, rows().count { it.endsWith(suffix) })
    }

    // ----------------------------------------------------------------

    @Test
    fun displayNameLanguageAndNotificationSwitchesFromSettings() {
        // This account is user 2, so the later me(2, token) calls read its profile.
        val token = signIn("omar@example.com", "Omar12345")
        val s = settings("omar")
        val et = s.findViewById<EditText>(R.id.etDisplayName)
        assertEquals("Omar Haddad", et.text.toString())
        et.setText(" O ")
        s.findViewById<View>(R.id.btnSaveDisplayName).performClick()
        // Trimmed, the text is a single character, which is refused locally as too short.
        assertEquals(str(R.string.settings_name_short), ShadowToast.getTextOfLatestToast())
        et.setText("Omar H.")
        s.findViewById<View>(R.id.btnSaveDisplayName).performClick()
        toastIs(str(R.string.settings_dname_updated))
        assertEquals("Omar H.", me(2, token).getString("display_name"))
        assertEquals("Omar H.", prefs.getString("DISPLAY_NAME", null))
        // Only DISPLAY_NAME changes in prefs; USERNAME keeps its value.
        assertEquals("omar", prefs.getString("USERNAME", null))

        val sound = s.findViewById<SwitchMaterial>(R.id.switchNotifSound)
        assertTrue(sound.isChecked)
        sound.performClick()
        // Clicking the card's switch writes through NotificationPrefsHelper at once, with no wait
        // needed.
        assertFalse(NotificationPrefsHelper.isSoundEnabled(s))
        // The preferences dialog changes the same switches; the card follows when it closes.
        s.findViewById<View>(R.id.btnNotifAdvancedSettings).performClick()
        dialog().window!!.decorView.all(SwitchMaterial::class.java).single { it.text == str(R.string.notif_pref_badge) }.performClick()
        dialog().dismiss()
        // Idling after the dismiss lets the close handling run, so the card's badge switch picks
        // up the value changed in the dialog.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(s.findViewById<SwitchMaterial>(R.id.switchNotifBadge).isChecked)

        s.findViewById<View>(R.id.btnSettingsLangAr).performClick()
        // APP_LANG is written locally at once, while preferred_lang reaches the server only
        // through a request, hence the wait.
        assertEquals("ar", prefs.getString("APP_LANG", null))
        waitUntil(what = "language saved") { me(2, token).getString("preferred_lang") == "ar" }
    }

    @Test
    fun avatarAndCoverFromSettings() {
        val token = signIn("sara@example.com", "Sara12345")
        val s = settings("sara")
        // The image URLs arrive after the username, so a separate wait is needed before the delete
        // buttons are visible.
        waitUntil(what = "images shown") { s.findViewById<View>(R.id.btnDeleteCover).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.imgSettingsCover).visibility)
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.btnDeletePhoto).visibility)

        s.findViewById<View>(R.id.btnDeleteCover).performClick()
        // Removing the cover needs confirmation, and its positive button sends the delete.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil(what = "cover removed") { s.findViewById<View>(R.id.btnDeleteCover).visibility == View.GONE }
        assertEquals(View.GONE, s.findViewById<View>(R.id.imgSettingsCover).visibility)
        // After the delete, the server holds JSON null for cover_image_url.
        assertTrue(me(1, token).isNull("cover_image_url"))

        s.findViewById<View>(R.id.btnChangePhoto).performClick()
        // The change-photo button opens a picker for a result, and the test answers that request
        // itself.
        val pick = shadowOf(s).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val f = File.createTempFile("picked", ".png")
        // A real 96x64 PNG written to disk, so the app decodes and uploads actual image data from
        // a file Uri.
        ImageIO.write(BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB), "png", f)
        shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitUntil(what = "avatar uploaded") { me(1, token).optString("profile_image_url").endsWith(".jpg") }
        toastIs(str(R.string.av_updated_ok))
        // The delete-photo button stays visible once the new avatar is in place.
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.btnDeletePhoto).visibility)
    }

    // ----------------------------------------------------------------

    @Test
    fun privacyChoicesAreSavedAndObeyedByTheServer() {
        val token = signIn("sara@example.com", "Sara12345")
        // Tokens for two other accounts, used later to act as those users directly against the
        // server.
        val lina = TestServer.json("POST", "/api/login", """{"email":"lina@example.com","password":"Lina12345"}""").getString("session_token")
        val omar = TestServer.json("POST", "/api/login", """{"email":"omar@example.com","password":"Omar12345"}""").getString("session_token")
        val p = open(PrivacyActivity::class.java)
        // Voice calls are on in the loaded settings, so this switch turning on shows that the
        // server's values have reached the screen.
        waitUntil(what = "loaded") { p.findViewById<SwitchMaterial>(R.id.switchAllowVoiceCalls).isChecked }

        p.findViewById<View>(R.id.switchHideFollowers).performClick()
        // Each toggle is saved by its own request, so the test waits on the server value before
        // making the next change.
        waitUntil(what = "followers hidden") { privacy(token).getBoolean("hide_followers") }
        toastIs(str(R.string.priv_updated))
        p.findViewById<View>(R.id.switchAllowVideoMessages).performClick()
        waitUntil(what = "video messages off") { !privacy(token).getBoolean("allow_video_messages") }
        // setSelection fires the spinner's listener, which saves at once; position 3 maps to
        // nobody on the server.
        p.findViewById<Spinner>(R.id.spCommentPrivacy).setSelection(3)
        waitUntil(what = "comments closed") { privacy(token).getString("default_comment_privacy") == "nobody" }
        toastIs(str(R.string.priv_cmt_updated))
        // Position 2 of the birth-date spinner maps to full.
        p.findViewById<Spinner>(R.id.spBirthDatePrivacy).setSelection(2)
        waitUntil(what = "birth date shown") { privacy(token).getString("birth_date_visibility") == "full" }
        p.findViewById<View>(R.id.switchBlockAllChat).performClick()
        // The block-all state is read from its own endpoint, not from the privacy object.
        waitUntil(what = "chats blocked") { TestServer.json("GET", "/api/user/block-all-chat/1", token = token).getBoolean("block_all") }
        // Voice messages are still allowed, so turning off video messages did not touch the
        // neighbouring setting.
        assertTrue(privacy(token).getBoolean("allow_voice_messages"))

        // Where the server decides: Omar sees no followers list, Lina's chat request is refused, and nobody
        // may comment on Sara's next post.
        assertTrue(TestServer.json("GET", "/api/users/1/followers?current_user_id=2", token = omar).getBoolean("hidden"))
        val send = TestServer.call("POST", "/api/chat/2/messages/send", """{"sender_id":3,"content":"Hi","message_type":"text"}""", lina)
        // User 3's send is refused with 403 while block-all is on.
        assertEquals(403, send.first)
        val post = TestServer.json("POST", "/api/posts", """{"user_id":1,"content":"Quiet post"}""", token).getInt("post_id")
        // A post created after the change uses nobody as its comment setting, so user 2's comment
        // on it is refused with 403.
        assertEquals(403, TestServer.call("POST", "/api/posts/$post/comments", """{"user_id":2,"content":"Hi"}""", omar).first)

        // Opened again, the screen shows what the server holds.
        val again = open(PrivacyActivity::class.java)
        waitUntil(what = "reloaded") { again.findViewById<SwitchMaterial>(R.id.switchBlockAllChat).isChecked }
        waitUntil(what = "spinners reloaded") { again.findViewById<Spinner>(R.id.spCommentPrivacy).selectedItemPosition == 3 }
        assertTrue(again.findViewById<SwitchMaterial>(R.id.switchHideFollowers).isChecked)
        assertFalse(again.findViewById<SwitchMaterial>(R.id.switchAllowVideoMessages).isChecked)
        assertEquals(2, again.findViewById<Spinner>(R.id.spBirthDatePrivacy).selectedItemPosition)
    }

    @Test
    fun privacySaveFailureIsShown() {
        val token = signIn("sara@example.com", "Sara12345")
        val p = open(PrivacyActivity::class.java)
        waitUntil(what = "loaded") { p.findViewById<SwitchMaterial>(R.id.switchAllowVoiceCalls).isChecked }
        // The test endpoint switches TestServer into failing mode, so the next save gets an error.
        TestServer.call("POST", "/_test/down", """{"down":true}""")
        p.findViewById<View>(R.id.switchHideFollowing).performClick()
        // The toast expected is common_error_msg formatted with the status 503.
        toastIs(str(R.string.common_error_msg, "503"))
        // The server is brought back up before reading, and hide_following is still false, so the
        // failed toggle stored nothing.
        TestServer.call("POST", "/_test/down", """{"down":false}""")
        assertFalse(privacy(token).getBoolean("hide_following"))
    }
}
