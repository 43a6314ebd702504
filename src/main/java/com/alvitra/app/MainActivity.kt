/*
 * Decides which screen a launch should land on and runs the email/password sign-in form. A saved
 * session goes straight to HomeActivity. Otherwise, guest mode may skip the form. Only when
 * neither applies is the layout inflated and its listeners wired. A public-config request then
 * refreshes the guest-mode state, and a successful performLogin stores the session and replaces
 * the whole task with HomeActivity. Any deep-linked post id is copied into the activity's own
 * intent first, so the redirects below can forward it.
 */
package com.alvitra.app

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : SelaBaseActivity() {

    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before every RetrofitClient.getInstance() call further down, including those in the
        // config and login callbacks.
        RetrofitClient.init(applicationContext)

        val deepLinkPostId = extractPostIdFromIntent(intent)
        if (deepLinkPostId > 0) {
            // Writing the parsed id back into this activity's own intent means anything later
            // reading this.intent sees it under the same key.
            intent.putExtra("OPEN_POST_ID", deepLinkPostId)
        }

        // 1. فحص الجلسة المحفوظة
        val sharedPref = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)

        val isLoggedIn = sharedPref.getBoolean("IS_LOGGED_IN", false)
        val savedUserId = sharedPref.getInt("USER_ID", -1)

        // Both values must agree: a true flag with the default id of -1 still falls through to the
        // auth screen.
        if (isLoggedIn && savedUserId > 0) {
            GuestAuthHelper.clearGuestRuntime()
            val intent = Intent(this, HomeActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                NotificationHelper.copyNotificationExtras(this@MainActivity.intent, this)
                if (deepLinkPostId > 0) {
                    putExtra("OPEN_POST_ID", deepLinkPostId)
                }
            }
            startActivity(intent)
            // Finishing and returning here means setContentView never runs, so the lateinit view
            // fields stay unset on this path.
            finish()
            return
        }

        val forceAuthScreen = intent.getBooleanExtra("EXTRA_FORCE_AUTH_SCREEN", false)
        // The extra lets a caller force the form to show. Auto guest entry only happens when the
        // config was already loaded and allows guests.
        if (!forceAuthScreen && GuestAuthHelper.configLoaded && GuestAuthHelper.guestModeEnabled) {
            GuestAuthHelper.enterGuestHome(this)
            return
        }

        setContentView(R.layout.activity_main)

        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)

        btnLogin.setOnClickListener {
            val email = etEmail.text.toString().trim()
            val pass = etPassword.text.toString().trim()

            // Input is trimmed first, so a field holding only spaces counts as empty and shows the
            // prompt toast.
            if (email.isNotEmpty() && pass.isNotEmpty()) {
                performLogin(email, pass)
            } else {
                Toast.makeText(this, getString(R.string.auth_enter_email_pass), Toast.LENGTH_SHORT).show()
            }
        }

        val tvGoToRegister = findViewById<TextView>(R.id.tvGoToRegister)
        tvGoToRegister.setOnClickListener {
            val intent = Intent(this, RegisterActivity::class.java)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.tvForgotPassword).setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }

        val btnGoogleLogin = findViewById<MaterialButton>(R.id.btnGoogleLogin)
        btnGoogleLogin.setOnClickListener {
            GoogleAuthHelper.signInWithGoogle(this, btnGoogleLogin)
        }

        val btnLangAr = findViewById<MaterialButton>(R.id.btnAuthLangAr)
        val btnLangEn = findViewById<MaterialButton>(R.id.btnAuthLangEn)
        val curLang = LocaleHelper.getActiveLang(this)
        // The active language button stays fully opaque and the other is dimmed to 0.72.
        btnLangAr.alpha = if (curLang == "ar") 1f else 0.72f
        btnLangEn.alpha = if (curLang == "en") 1f else 0.72f
        btnLangAr.setOnClickListener { LocaleHelper.switchLanguage(this, "ar") }
        btnLangEn.setOnClickListener { LocaleHelper.switchLanguage(this, "en") }

        val cardGuestBrowse = findViewById<View>(R.id.cardGuestBrowse)
        val btnBrowseAsGuest = findViewById<MaterialButton>(R.id.btnBrowseAsGuest)
        btnBrowseAsGuest.text = getString(R.string.guest_browse_btn, GuestAuthHelper.getAccountName(this))
        btnBrowseAsGuest.setOnClickListener {
            GuestAuthHelper.enterGuestHome(this)
        }
        // Starts from the cached flag. The config response below may flip it.
        cardGuestBrowse.visibility = if (GuestAuthHelper.guestModeEnabled) View.VISIBLE else View.GONE

        // Fetched on every visit to the form. A success updates the helper, the button label and
        // the card, and may still send the user into guest mode.
        RetrofitClient.getInstance().getPublicConfig().enqueue(object : Callback<PublicConfigResponse> {
            override fun onResponse(call: Call<PublicConfigResponse>, response: Response<PublicConfigResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    val cfg = response.body()!!
                    GuestAuthHelper.updateConfig(cfg)
                    GoogleAuthHelper.updateConfig(cfg)
                    btnBrowseAsGuest.text = getString(R.string.guest_browse_btn, GuestAuthHelper.getAccountName(this@MainActivity))
                    cardGuestBrowse.visibility = if (cfg.guest_mode_enabled) View.VISIBLE else View.GONE
                    // This uses the same force guard as the earlier check. It also tests
                    // isFinishing/isDestroyed because the reply can arrive after the activity has
                    // closed.
                    if (!forceAuthScreen && cfg.guest_mode_enabled && !isFinishing && !isDestroyed) {
                        GuestAuthHelper.enterGuestHome(this@MainActivity)
                    }
                }
            }
            override fun onFailure(call: Call<PublicConfigResponse>, t: Throwable) {
                // On network failure the card keeps whatever the cached flag says.
                cardGuestBrowse.visibility = if (GuestAuthHelper.guestModeEnabled) View.VISIBLE else View.GONE
            }
        })
    }

    private fun performLogin(email: String, pass: String) {
        // For example, "Google" and "Pixel 7" give "Google Pixel 7". The trim drops the stray
        // space left when either value is empty.
        val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        val req = LoginRequest(email, pass, deviceName, "android")

        RetrofitClient.getInstance().loginUser(req).enqueue(object: Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    val data = response.body()!!
                    // A suspended account gets a toast only: no session is stored and the form
                    // stays open.
                    if (data.user.is_active == 0) {
                        Toast.makeText(this@MainActivity,
                            getString(R.string.auth_account_suspended),
                            Toast.LENGTH_LONG).show()
                        return
                    }

                    GoogleAuthHelper.persistUserSession(this@MainActivity, data.user, data.session_token)
                    GuestAuthHelper.clearGuestRuntime()

                    // مزامنة اللغة من حساب المستخدم بعد تسجيل الدخول
                    LocaleHelper.syncFromUser(this@MainActivity, data.user.preferred_lang)

                    // The toast is built from the localized context so the welcome text uses the
                    // language just synced from the account.
                    val lctx = LocaleHelper.localizedContext(this@MainActivity)
                    Toast.makeText(lctx,
                        lctx.getString(R.string.auth_welcome_user, data.user.username),
                        Toast.LENGTH_LONG).show()

                    val intent = Intent(this@MainActivity, HomeActivity::class.java).apply {
                        // Clearing the task keeps Back from returning to this login screen.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                    startActivity(intent)
                    finish()
                } else {
                    // Reading the error body can throw, and any failure reduces it to an empty
                    // string.
                    val errBody = try { response.errorBody()?.string() ?: "" } catch (_: Exception) { "" }
                    val detail = GoogleAuthHelper.extractDetail(errBody)
                    // A blank extracted detail falls back to the generic login-failed message.
                    val msg = detail.ifBlank { getString(R.string.auth_login_failed) }
                    Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                // A null exception message is passed into the format string as an empty string.
                Toast.makeText(this@MainActivity,
                    getString(R.string.auth_server_fail, t.message ?: ""),
                    Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Returns a post id from a deep link, or -1 when there is no intent data. The query parameter
     * wins: "?post=42" gives 42. Otherwise "/post/17" gives 17. "?post=0" is ignored and the path
     * is tried instead. The path branch can return a non-positive number such as -5, which callers
     * drop through their > 0 checks.
     */
    private fun extractPostIdFromIntent(inIntent: Intent?): Int {
        val data = inIntent?.data ?: return -1
        val queryPost = data.getQueryParameter("post")?.toIntOrNull()
        if (queryPost != null && queryPost > 0) return queryPost

        val segs = data.pathSegments
        if (segs.size >= 2 && segs[0] == "post") {
            return segs[1].toIntOrNull() ?: -1
        }
        return -1
    }
}
