/*
 * Shows and edits the signed-in user's account settings: the username, display name and phone, the
 * password and PIN, the avatar and cover images, the language, notification switches and the
 * active sessions. onCreate reads the cached identity from the "SelaPrefs" preferences and closes
 * the screen when no user id is stored. It then wires every card to Retrofit calls whose callbacks
 * update the views and write the new values back to those preferences. The username field is
 * checked live through a debounced handler, and the suppressUsernameWatch flag mutes that check
 * whenever the code sets the text itself. Image picks return through onActivityResult, keyed by
 * the two request codes, and are uploaded with AvatarUploadHelper.
 */
package com.alvitra.app

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import com.alvitra.app.data.cache.CacheManager

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("UNCHECKED_CAST")
class SettingsActivity : SelaBaseActivity() {

    /**
     * Holds -1 when no user is stored, and onCreate closes the activity in that case. Every
     * request on this screen sends this id.
     */
    var currentUserId   = -1
    /**
     * Serves as the baseline for deciding whether the username is unchanged. It is replaced by the
     * server profile and again after a successful rename.
     */
    var currentUsername = ""
    private var currentEmail    = ""
    /**
     * Serves as the baseline for deciding whether the phone is unchanged. UpdatePhoneCallback
     * replaces it after a successful save.
     */
    var currentPhone    = ""

    /**
     * The display-name field is filled only from the second profile request. It stays empty if
     * that request fails.
     */
    private lateinit var etDisplayName: TextInputEditText
    /**
     * UpdateUsernameCallback reads this field when the response arrives, so it saves whatever text
     * is in the field at that moment.
     */
    lateinit var etUsername: TextInputEditText
    lateinit var etPhone: TextInputEditText
    /**
     * Defaults to true, the same default used when reading preferences. It decides whether the
     * password dialog asks for the current password and whether a PIN may be set.
     */
    var hasPassword: Boolean = true
    /**
     * Only controls the visibility of the badge in updatePasswordAndGoogleUi.
     */
    private var hasGoogle: Boolean = false

    /**
     * Fields are filled from preferences first so the views show cached values at once. Two
     * profile requests then refresh the images and the account data, and each click listener is
     * registered after the views it uses have been bound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The client is initialised before any use of RetrofitClient.instance further down.
        RetrofitClient.init(applicationContext)
        setContentView(R.layout.activity_settings)

        // Every key read here is later rewritten by the save callbacks, so the next launch starts
        // from the latest values.
        val prefs   = getSharedPreferences("SelaPrefs", MODE_PRIVATE)
        currentUserId   = prefs.getInt("USER_ID", -1)
        currentUsername = prefs.getString("USERNAME", "") ?: ""
        currentEmail    = prefs.getString("EMAIL", "") ?: ""
        currentPhone    = prefs.getString("PHONE", "") ?: ""
        hasPassword     = prefs.getBoolean("HAS_PASSWORD", true)
        hasGoogle       = prefs.getBoolean("HAS_GOOGLE", false)

        // Stops setup entirely when no user id is stored. Without the return, requests would be
        // sent with id -1.
        if (currentUserId == -1) { finish(); return }

        // ── شريط الأدوات ─────────────────────────────────────────────────────
        findViewById<Toolbar>(R.id.toolbarSettings)
            .setNavigationOnClickListener { finish() }

        // ── تحميل صورة العرض والغلاف من الخادم ───────────────────────────────
        RetrofitClient.instance.getUserProfile(currentUserId)
            .enqueue(object : Callback<UserProfileResponse> {
                // Handles only the two images. Any non-successful response leaves the avatar, the
                // cover and the delete buttons as the layout defines them.
                override fun onResponse(c: Call<UserProfileResponse>, r: Response<UserProfileResponse>) {
                    if (isFinishing || isDestroyed) return
                    if (r.isSuccessful && r.body() != null) {
                        // The server may return either an absolute URL or a path. A path is
                        // prefixed with the backend host before loading.
                        val url = r.body()!!.user.profile_image_url
                        if (!url.isNullOrEmpty()) {
                            // The "http" prefix test also matches "https" URLs, so both are used
                            // unchanged.
                            val fullUrl = if (url.startsWith("http")) url
                                          else "https://app-backend.example$url"
                            // The placeholder shows while the image loads. The raw value of url,
                            // not fullUrl, is cached under PROFILE_IMAGE_URL.
                            Glide.with(this@SettingsActivity)
                                .load(fullUrl)
                                .placeholder(android.R.drawable.ic_menu_myplaces)
                                .into(findViewById<ImageView>(R.id.imgSettingsAvatar))

                            // حفظ في Cache
                            getSharedPreferences("SelaPrefs", MODE_PRIVATE)
                                .edit().putString("PROFILE_IMAGE_URL", url).apply()

                            // إظهار زر الحذف
                            findViewById<MaterialButton>(R.id.btnDeletePhoto)?.visibility = View.VISIBLE
                        } else {
                            // لا توجد صورة — إخفاء زر الحذف
                            findViewById<MaterialButton>(R.id.btnDeletePhoto)?.visibility = View.GONE
                        }

                        // ✅ Cover Image
                        val coverUrl = r.body()!!.user.cover_image_url
                        // The cover view is optional in the layout, so every access to it is
                        // null-safe. It is hidden entirely when there is no cover.
                        val imgCov = findViewById<android.widget.ImageView>(R.id.imgSettingsCover)
                        if (!coverUrl.isNullOrEmpty()) {
                            val fullCov = if (coverUrl.startsWith("http")) coverUrl
                                          else "https://app-backend.example$coverUrl"
                            imgCov?.visibility = View.VISIBLE
                            imgCov?.let { Glide.with(this@SettingsActivity).load(fullCov).into(it) }
                            findViewById<MaterialButton>(R.id.btnDeleteCover)?.visibility = View.VISIBLE
                        } else {
                            imgCov?.visibility = View.GONE
                            findViewById<MaterialButton>(R.id.btnDeleteCover)?.visibility = View.GONE
                        }
                    }
                }
                // Network failures are ignored here. The cached text fields already set in
                // onCreate stay on screen.
                override fun onFailure(c: Call<UserProfileResponse>, t: Throwable) {}
            })

        // tilUsername is lateinit and must be bound before setUsernameFieldStatus runs just below.
        // Otherwise that call would throw.
        tilUsername = findViewById(R.id.tilSettingsUsername)
        etUsername  = findViewById(R.id.etSettingsUsername)
        etPhone     = findViewById(R.id.etSettingsPhone)
        etDisplayName = findViewById(R.id.etDisplayName)
        val tvEmail = findViewById<TextView>(R.id.tvSettingsEmail)

        // The flag is raised around every programmatic setText of the username so the watcher does
        // not treat it as typing.
        suppressUsernameWatch = true
        etUsername.setText(currentUsername)
        suppressUsernameWatch = false
        // A stored name of three or more characters is the user's own name, so it is shown as
        // available without a server check.
        if (currentUsername.trim().length >= 3) setUsernameFieldStatus("available")

        etPhone.setText(currentPhone)
        tvEmail.setText(currentEmail)

        // فحص توفر اسم المستخدم (debounce)
        etUsername.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Each keystroke cancels the pending check. An empty field clears the icon, and 1–2
            // characters show as taken locally. Typing back the current name shows available. Any
            // other name schedules a server check. For example, typing "abcd" quickly after "abc"
            // drops the "abc" check and queries only "abcd", 380 ms after the last key.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (suppressUsernameWatch) return
                usernameCheckRunnable?.let { usernameCheckHandler.removeCallbacks(it) }
                val uname = s?.toString()?.trim() ?: ""
                if (uname.isEmpty()) { setUsernameFieldStatus("clear"); return }
                if (uname.length < 3) { setUsernameFieldStatus("taken"); return }
                if (uname == currentUsername.trim()) { setUsernameFieldStatus("available"); return }
                // The runnable captures the trimmed name as typed, and
                // checkUsernameAvailabilityInSettings later compares it against the field.
                usernameCheckRunnable = Runnable { checkUsernameAvailabilityInSettings(uname) }
                usernameCheckHandler.postDelayed(usernameCheckRunnable!!, 380)
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // ── تغيير الاسم ───────────────────────────────────────────────────────
        findViewById<MaterialButton>(R.id.btnSaveUsername).setOnClickListener {
            // The trimmed name must have at least three characters and differ from currentUsername
            // before updateUsername sends it.
            val newName = etUsername.text.toString().trim()
            if (newName.length < 3) {
                Toast.makeText(this, getString(R.string.settings_name_min3), Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            if (newName == currentUsername) {
                Toast.makeText(this, getString(R.string.settings_name_unchanged), Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            updateUsername(newName)
        }

        // ── تغيير رقم الهاتف ──────────────────────────────────────────────────
        findViewById<MaterialButton>(R.id.btnSavePhone).setOnClickListener {
            // The only client-side rule for the phone is that it differs from currentPhone. Any
            // other trimmed text, including an empty one, is sent to updatePhone.
            val newPhone = etPhone.text.toString().trim()
            if (newPhone == currentPhone) {
                Toast.makeText(this, getString(R.string.settings_phone_unchanged), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            updatePhone(newPhone)
        }

        // ── كلمة المرور / Google ──────────────────────────────────────────────
        updatePasswordAndGoogleUi()

        // Both entry points open the same dialog, which adapts itself to hasPassword and so serves
        // both to set and to change a password.
        findViewById<MaterialButton?>(R.id.btnQuickAddPassword)?.setOnClickListener {
            showChangePasswordDialog()
        }
        // updatePasswordAndGoogleUi, called just above, has already set this card's title and
        // subtitle from the cached flags.
        findViewById<LinearLayout>(R.id.btnChangePassword).setOnClickListener {
            showChangePasswordDialog()
        }

        // ── تعيين رمز PIN ─────────────────────────────────────────────────────
        findViewById<LinearLayout>(R.id.btnSetPin).setOnClickListener {
            // showSetPinDialog redirects to the password dialog first when the account has no
            // password.
            showSetPinDialog()
        }

        // ── إدارة الجلسات النشطة ──────────────────────────────────────────────
        findViewById<LinearLayout?>(R.id.btnManageSessions)?.setOnClickListener {
            showSessionsDialog()
        }

        // ── إعدادات اللغة ─────────────────────────────────────────────────────
        setupLanguageCard()

        // ── إعدادات الإشعارات ─────────────────────────────────────────────────
        setupNotificationSettingsCard()

        // ── تغيير صورة البروفايل ─────────────────────────────────────────────
        findViewById<MaterialButton>(R.id.btnChangePhoto).setOnClickListener {
            // The result comes back in onActivityResult under PICK_AVATAR_REQUEST and goes to
            // uploadAvatar.
            pickAvatarFromGallery()
        }

        // ── ✅ Cover image ─────────────────────────────────────────────────────
        findViewById<MaterialButton?>(R.id.btnChangeCover)?.setOnClickListener {
            // Opens a picker for any image type. The chosen URI returns in onActivityResult under
            // PICK_COVER_REQUEST.
            val intent = android.content.Intent(android.content.Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            @Suppress("DEPRECATION")
            startActivityForResult(intent, PICK_COVER_REQUEST)
        }
        findViewById<MaterialButton?>(R.id.btnDeleteCover)?.setOnClickListener {
            // The lambda runs when AvatarUploadHelper.deleteCover invokes it. It then removes the
            // cover from the screen and hides its delete button.
            AvatarUploadHelper.deleteCover(this, currentUserId) {
                val imgCov = findViewById<android.widget.ImageView>(R.id.imgSettingsCover)
                // Clearing the Glide target cancels any load still in flight, so a late response
                // cannot repaint the removed cover.
                imgCov?.let { Glide.with(this).clear(it); it.setImageDrawable(null); it.visibility = View.GONE }
                findViewById<MaterialButton?>(R.id.btnDeleteCover)?.visibility = View.GONE
            }
        }

        // ── حذف صورة البروفايل ────────────────────────────────────────────────
        findViewById<MaterialButton?>(R.id.btnDeletePhoto)?.setOnClickListener {
            // After AvatarUploadHelper.delete calls back, the cache, the image view and the delete
            // button are reset together.
            AvatarUploadHelper.delete(this, currentUserId) {
                // حذف من Cache
                lifecycleScope.launch {
                    try {
                        val cache = CacheManager(this@SettingsActivity)
                        cache.updateProfileImage(currentUserId, null)
                    } catch (e: Exception) {}
                }
                // The same avatar view that Glide fills elsewhere as an ImageView is looked up
                // here by its concrete type.
                val imgView = findViewById<de.hdodenhof.circleimageview.CircleImageView>(R.id.imgSettingsAvatar)
                Glide.with(this).clear(imgView)
                // Uses the same drawable as the Glide placeholder, so an empty avatar looks the
                // same as one that is loading.
                imgView.setImageResource(android.R.drawable.ic_menu_myplaces)
                findViewById<MaterialButton?>(R.id.btnDeletePhoto)?.visibility = View.GONE
            }
        }

        // ── تحميل اسم العرض ──────────────────────────────────────────────────
        RetrofitClient.instance.getUserProfile(currentUserId)
            .enqueue(object : Callback<UserProfileResponse> {
                // This second profile request refreshes the text fields and the login-method
                // flags. It is independent of the image request above and may finish before or
                // after it.
                override fun onResponse(c: Call<UserProfileResponse>, r: Response<UserProfileResponse>) {
                    if (r.isSuccessful && r.body() != null) {
                        val user = r.body()!!.user
                        etDisplayName.setText(user.display_name)
                        currentUsername = user.username
                        // The server username replaces the field text with the watcher muted, and
                        // currentUsername is set first so later edits compare against the server
                        // value.
                        suppressUsernameWatch = true
                        etUsername.setText(user.username)
                        suppressUsernameWatch = false
                        if (user.username.trim().length >= 3) setUsernameFieldStatus("available")
                        hasPassword = user.has_password
                        hasGoogle = user.has_google
                        // The flags are stored so the next onCreate shows the correct password
                        // card before any network reply.
                        getSharedPreferences("SelaPrefs", MODE_PRIVATE).edit()
                            .putBoolean("HAS_PASSWORD", hasPassword)
                            .putBoolean("HAS_GOOGLE", hasGoogle).apply()
                        // Re-applies the badge and password card now that hasPassword and
                        // hasGoogle may have changed.
                        updatePasswordAndGoogleUi()
                    }
                }
                override fun onFailure(c: Call<UserProfileResponse>, t: Throwable) {}
            })

        // Display names need at least two trimmed characters, which is one fewer than usernames.
        // On a successful response the new name is also written to preferences.
        findViewById<MaterialButton>(R.id.btnSaveDisplayName).setOnClickListener {
            val newName = etDisplayName.text.toString().trim()
            if (newName.length < 2) { Toast.makeText(this, getString(R.string.settings_name_short), Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            com.alvitra.app.RetrofitClient.instance
                .updateDisplayName(com.alvitra.app.UpdateDisplayNameRequest(currentUserId, newName))
                .enqueue(object : Callback<BaseResponse> {
                    override fun onResponse(c: Call<BaseResponse>, r: Response<BaseResponse>) {
                        if (r.isSuccessful) {
                            Toast.makeText(this@SettingsActivity, getString(R.string.settings_dname_updated), Toast.LENGTH_SHORT).show()
                            getSharedPreferences("SelaPrefs", MODE_PRIVATE)
                                .edit()
                                .putString("DISPLAY_NAME", newName)
                                .apply()
                        }
                    }
                    override fun onFailure(c: Call<BaseResponse>, t: Throwable) {
                        Toast.makeText(this@SettingsActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                    }
                })
        }
    }

    /**
     * ربط بطاقة اللغة: أبرِز الزر النشط، وأعطِ الزرين onClick.
     */
    private fun setupLanguageCard() {
        // Both buttons are optional views. The active language is shown at full opacity and the
        // other at 0.65.
        val btnAr = findViewById<MaterialButton?>(R.id.btnSettingsLangAr)
        val btnEn = findViewById<MaterialButton?>(R.id.btnSettingsLangEn)
        val cur = LocaleHelper.getActiveLang(this)
        btnAr?.alpha = if (cur == "ar") 1f else 0.65f
        btnEn?.alpha = if (cur == "en") 1f else 0.65f
        // LocaleHelper.switchLanguage receives the language code, and the rest of the switch
        // happens in that helper.
        btnAr?.setOnClickListener { LocaleHelper.switchLanguage(this, "ar") }
        btnEn?.setOnClickListener { LocaleHelper.switchLanguage(this, "en") }
    }

    /** مزامنة مفاتيح الإشعارات مع [NotificationPrefsHelper]. */
    private fun syncNotificationSettingsCard() {
        // Reads every switch from NotificationPrefsHelper. It can be called repeatedly, from
        // setup, from the advanced dialog's callback and from onResume.
        val swMaster = findViewById<SwitchMaterial?>(R.id.switchNotifMaster)
        val swSound  = findViewById<SwitchMaterial?>(R.id.switchNotifSound)
        val swVibrate = findViewById<SwitchMaterial?>(R.id.switchNotifVibrate)
        val swInApp  = findViewById<SwitchMaterial?>(R.id.switchNotifInAppSound)
        val swBadge  = findViewById<SwitchMaterial?>(R.id.switchNotifBadge)
        // Listeners are removed before isChecked is set. Otherwise setting a value would fire them
        // and write the same value back through the helper.
        swMaster?.setOnCheckedChangeListener(null)
        swSound?.setOnCheckedChangeListener(null)
        swVibrate?.setOnCheckedChangeListener(null)
        swInApp?.setOnCheckedChangeListener(null)
        swBadge?.setOnCheckedChangeListener(null)
        swMaster?.isChecked = NotificationPrefsHelper.isMasterEnabled(this)
        swSound?.isChecked = NotificationPrefsHelper.isSoundEnabled(this)
        swVibrate?.isChecked = NotificationPrefsHelper.isVibrateEnabled(this)
        swInApp?.isChecked = NotificationPrefsHelper.isInAppSoundEnabled(this)
        swBadge?.isChecked = NotificationPrefsHelper.isBadgeEnabled(this)
        // Listeners are attached only after the states are loaded, so from here on only user
        // toggles persist changes.
        swMaster?.setOnCheckedChangeListener { _, on -> NotificationPrefsHelper.setMasterEnabled(this, on) }
        swSound?.setOnCheckedChangeListener { _, on -> NotificationPrefsHelper.setSoundEnabled(this, on) }
        swVibrate?.setOnCheckedChangeListener { _, on -> NotificationPrefsHelper.setVibrateEnabled(this, on) }
        swInApp?.setOnCheckedChangeListener { _, on -> NotificationPrefsHelper.setInAppSoundEnabled(this, on) }
        swBadge?.setOnCheckedChangeListener { _, on -> NotificationPrefsHelper.setBadgeEnabled(this, on) }
    }

    /**
     * After the switches are synced, the test-sound button plays through the helper and the
     * advanced dialog resyncs the card when it calls back.
     */
    private fun setupNotificationSettingsCard() {
        syncNotificationSettingsCard()
        findViewById<MaterialButton?>(R.id.btnNotifTestSoundSettings)?.setOnClickListener {
            NotificationPrefsHelper.playNotificationSound(this, true)
        }
        findViewById<MaterialButton?>(R.id.btnNotifAdvancedSettings)?.setOnClickListener {
            NotificationPrefsHelper.showNotificationSettingsDialog(this) {
                syncNotificationSettingsCard()
            }
        }
    }

    /**
     * Re-reads the notification switches each time the screen returns, so changes made while it
     * was in the background are shown.
     */
    override fun onResume() {
        super.onResume()
        syncNotificationSettingsCard()
    }

    /**
     * Derives four views from hasPassword and hasGoogle. The quick-add button appears only when
     * there is no password, and the card title and subtitle switch between the set and change
     * strings.
     */
    fun updatePasswordAndGoogleUi() {
        findViewById<TextView?>(R.id.tvSettingsGoogleBadge)?.visibility =
            if (hasGoogle) View.VISIBLE else View.GONE
        findViewById<MaterialButton?>(R.id.btnQuickAddPassword)?.visibility =
            if (hasPassword) View.GONE else View.VISIBLE
        findViewById<TextView?>(R.id.tvSettingsPasswordTitle)?.text =
            getString(if (hasPassword) R.string.settings_pw_change_title else R.string.settings_pw_set_title)
        findViewById<TextView?>(R.id.tvSettingsPasswordSub)?.text =
            getString(if (hasPassword) R.string.settings_pw_card_desc_set else R.string.settings_pw_card_desc_unset)
    }

    /**
     * Builds the password form in code. The current-password field and the forgot link appear only
     * when hasPassword is true, and the save button validates inside the dialog so errors do not
     * close it.
     */
    private fun showChangePasswordDialog() {
        // Sizes are converted from dp to pixels. At a density of 2.0, padH is 40 px, padV is 24 px
        // and gap is 20 px.
        val dp = resources.displayMetrics.density
        val padH = (20 * dp).toInt()
        val padV = (12 * dp).toInt()
        val gap = (10 * dp).toInt()

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Takes its layout direction from LocaleHelper, so right-to-left languages lay out the
            // form mirrored.
            layoutDirection = LocaleHelper.layoutDir(this@SettingsActivity)
            setPadding(padH, padV, padH, padV)
        }

        val tvDesc = TextView(this).apply {
            text = getString(if (hasPassword) R.string.settings_pw_card_desc_set else R.string.settings_pw_card_desc_unset)
            textSize = 13f
            setTextColor(Color.parseColor("#475569"))
            setPadding(0, 0, 0, gap)
        }
        container.addView(tvDesc)

        // Each field is a TextInputLayout with a password-visibility toggle that wraps its own
        // edit text. Both are returned so callers can hide the layout and read the text.
        fun createPasswordField(hintText: String): Pair<TextInputLayout, TextInputEditText> {
            val til = TextInputLayout(this).apply {
                hint = hintText
                boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
                endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = gap }
            }
            // Creating the edit text from til.context gives it the layout's themed context.
            val et = TextInputEditText(til.context).apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                maxLines = 1
            }
            til.addView(et)
            return til to et
        }

        val (tilCurrent, etCurrent) = createPasswordField(getString(R.string.settings_cur_pw_hint))
        // When no password exists yet, the current-password field is hidden. Its text is then
        // neither checked nor sent.
        tilCurrent.visibility = if (hasPassword) View.VISIBLE else View.GONE
        val (tilNew, etNew) = createPasswordField(getString(R.string.settings_pw_new_hint))
        val (tilConfirm, etConfirm) = createPasswordField(getString(R.string.settings_pw_confirm_hint))
        container.addView(tilCurrent)
        container.addView(tilNew)
        container.addView(tilConfirm)

        // Validation and server errors are written into this view inside the dialog instead of a
        // toast. It is hidden again on each save attempt.
        val tvErr = TextView(this).apply {
            visibility = View.GONE
            setTextColor(Color.parseColor("#DC2626"))
            textSize = 12.5f
            setPadding(4, 0, 4, gap)
        }
        container.addView(tvErr)

        // Tapping the link dismisses the dialog and opens ForgotPasswordActivity with currentEmail
        // passed as PREFILL_EMAIL.
        val tvForgot = TextView(this).apply {
            visibility = if (hasPassword) View.VISIBLE else View.GONE
            text = getString(R.string.settings_pw_forgot_link)
            setTextColor(Color.parseColor("#2563EB"))
            textSize = 13f
            setPadding(4, (4 * dp).toInt(), 4, (4 * dp).toInt())
        }
        container.addView(tvForgot)

        // A ScrollView wraps the form so the fields stay reachable when the keyboard shrinks the
        // dialog.
        val scroll = android.widget.ScrollView(this).apply { addView(container) }
        val saveLabel = getString(if (hasPassword) R.string.settings_pw_save_change_btn else R.string.settings_pw_save_set_btn)
        // The positive button gets a null listener here and a real one in onShow. This keeps the
        // dialog open when validation fails, because AlertDialog would otherwise dismiss on click.
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(if (hasPassword) R.string.settings_pw_change_title else R.string.settings_pw_set_title))
            .setView(scroll)
            .setPositiveButton(saveLabel, null)
            .setNegativeButton(getString(R.string.common_cancel), null)
            .create()

        tvForgot.setOnClickListener {
            dialog.dismiss()
            val intent = Intent(this, ForgotPasswordActivity::class.java)
            intent.putExtra("PREFILL_EMAIL", currentEmail)
            startActivity(intent)
        }

        // getButton returns the positive button only after the dialog is shown, so the click
        // handler is attached here.
        dialog.setOnShowListener {
            val btnSave = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            btnSave.setOnClickListener {
                tvErr.visibility = View.GONE
                val curPw = etCurrent.text?.toString() ?: ""
                val newPw = etNew.text?.toString() ?: ""
                val confirmPw = etConfirm.text?.toString() ?: ""
                // A snapshot of hasPassword is used for the validation checks below.
                val hasPw = hasPassword

                fun showLocalError(msg: String) {
                    tvErr.text = msg
                    tvErr.visibility = View.VISIBLE
                }

                // Checks run in order and stop at the first failure. For example, "abcdefgh"
                // passes the length check but fails the letter-and-digit check, while "abcdefg1"
                // passes both and must then match the confirmation.
                if (hasPw && curPw.isEmpty()) {
                    showLocalError(getString(R.string.settings_enter_pw))
                    return@setOnClickListener
                }
                if (newPw.length < 8) {
                    showLocalError(getString(R.string.reg_pw_min_len))
                    return@setOnClickListener
                }
                if (!(newPw.any { it.isLetter() } && newPw.any { it.isDigit() })) {
                    showLocalError(getString(R.string.reg_pw_letter_digit))
                    return@setOnClickListener
                }
                if (newPw != confirmPw) {
                    showLocalError(getString(R.string.settings_pw_mismatch))
                    return@setOnClickListener
                }

                // The button is disabled while the request runs so it cannot be sent twice. Both
                // callbacks re-enable it.
                btnSave.isEnabled = false
                btnSave.text = getString(R.string.common_saving)
                // The current password is sent as null when none exists, which makes the request
                // set a password instead of changing one.
                val req = ChangePasswordRequest(
                    currentUserId,
                    if (hasPassword) curPw else null,
                    newPw
                )
                RetrofitClient.instance.changeUserPassword(req)
                    .enqueue(object : Callback<ChangePasswordResponse> {
                        override fun onResponse(
                            c: Call<ChangePasswordResponse>,
                            r: Response<ChangePasswordResponse>
                        ) {
                            // The response may arrive after the activity has closed. Returning
                            // early avoids touching views and preferences of a dead screen.
                            if (isFinishing || isDestroyed) return
                            btnSave.isEnabled = true
                            btnSave.text = saveLabel
                            if (r.isSuccessful && r.body() != null) {
                                // Any successful response means a password now exists. The flag,
                                // the preferences and the card are all switched to the change
                                // state.
                                hasPassword = true
                                getSharedPreferences("SelaPrefs", MODE_PRIVATE)
                                    .edit().putBoolean("HAS_PASSWORD", true).apply()
                                updatePasswordAndGoogleUi()
                                // The server's message is shown if it is not blank. Otherwise the
                                // local success string is used.
                                val okMsg = r.body()?.message.orEmpty()
                                    .ifBlank { getString(R.string.settings_pw_saved_ok) }
                                Toast.makeText(
                                    this@SettingsActivity,
                                    okMsg,
                                    Toast.LENGTH_LONG
                                ).show()
                                dialog.dismiss()
                            } else {
                                // Reading the error body can throw. An empty string is then passed
                                // on, which makes parseError return its generic message.
                                val errBody = try { r.errorBody()?.string() ?: "" } catch (_: Exception) { "" }
                                val msg = parseError(errBody)
                                showLocalError(msg)
                            }
                        }

                        // Connection failures restore the button and show the error inside the
                        // still-open dialog.
                        override fun onFailure(c: Call<ChangePasswordResponse>, t: Throwable) {
                            if (isFinishing || isDestroyed) return
                            btnSave.isEnabled = true
                            btnSave.text = saveLabel
                            showLocalError(getString(R.string.common_conn_err_msg, t.message ?: ""))
                        }
                    })
            }
        }
        dialog.show()
    }

    /**
     * Setting a PIN requires the account password. Without one, the user is offered the password
     * dialog instead.
     */
    private fun showSetPinDialog() {
        if (!hasPassword) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.settings_set_pin_title))
                .setMessage(getString(R.string.settings_pin_need_pw_first))
                .setPositiveButton(getString(R.string.settings_pw_set_title)) { _, _ -> showChangePasswordDialog() }
                .setNegativeButton(getString(R.string.common_cancel), null)
                .show()
            return
        }
        // The padding values here are raw pixels, unlike the dp-scaled sizes in the password
        // dialog.
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
        }
        val etPassword = com.google.android.material.textfield.TextInputEditText(this).apply {
            hint = getString(R.string.settings_cur_pw_hint)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            setPadding(32, 32, 32, 32)
        }
        val etPin = com.google.android.material.textfield.TextInputEditText(this).apply {
            hint = getString(R.string.settings_new_pin_hint)
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            // The length filter limits typing to four characters, and the number input type opens
            // a numeric keyboard.
            filters = arrayOf(android.text.InputFilter.LengthFilter(4))
            setPadding(32, 32, 32, 32)
        }
        container.addView(etPassword)
        container.addView(etPin)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.settings_set_pin_title))
            .setMessage(getString(R.string.settings_set_pin_msg))
            .setView(container)
            .setPositiveButton(getString(R.string.common_save)) { _, _ ->
                val password = etPassword.text.toString()
                val pin = etPin.text.toString()
                if (password.isEmpty()) {
                    Toast.makeText(this, getString(R.string.settings_enter_pw), Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // The PIN must be exactly four digits. For example, "123" fails on length and
                // "12a4" fails the digit test. Passing both hands the PIN and password to setPin.
                if (pin.length != 4 || !pin.all { it.isDigit() }) {
                    Toast.makeText(this, getString(R.string.settings_pin_4_digits), Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                setPin(password, pin)
            }
            .setNegativeButton(getString(R.string.common_cancel), null)
            .show()
    }

    /**
     * Sends the PIN together with the password. Success and server errors are reported by toast,
     * with error text taken from parseError.
     */
    private fun setPin(password: String, pin: String) {
        RetrofitClient.instance.setPin(SetPinRequest(currentUserId, pin, password))
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(c: Call<BaseResponse>, r: Response<BaseResponse>) {
                    if (r.isSuccessful) {
                        Toast.makeText(
                            this@SettingsActivity,
                            getString(R.string.settings_pin_set_ok),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        val err = parseError(r.errorBody()?.string() ?: "")
                        Toast.makeText(this@SettingsActivity, err, Toast.LENGTH_LONG).show()
                    }
                }
                override fun onFailure(c: Call<BaseResponse>, t: Throwable) {
                    Toast.makeText(this@SettingsActivity, getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
                }
            })
    }

    // ── حالة حقل اسم المستخدم (Settings) ──────────────────────────────────────
    private lateinit var tilUsername: com.google.android.material.textfield.TextInputLayout
    /**
     * Bound to the main looper, so the debounced check runs on the UI thread and can remove
     * pending runnables posted from the watcher.
     */
    private val usernameCheckHandler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Keeps only the latest scheduled check so the next keystroke can cancel it.
     */
    private var usernameCheckRunnable: Runnable? = null
    /**
     * Public so the nested callback classes can mute the watcher while they rewrite the field.
     */
    var suppressUsernameWatch = false
    /**
     * The name sent by the latest rename request.
     */
    private var pendingUsername = ""

    /**
     * "available" and "taken" show the matching icon and tint. Any other string, such as "clear",
     * hides the end icon.
     */
    fun setUsernameFieldStatus(status: String) {
        when (status) {
            "available" -> {
                tilUsername.setEndIconDrawable(R.drawable.ic_username_available)
                tilUsername.setEndIconTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#16A34A")))
                tilUsername.isEndIconVisible = true
            }
            "taken" -> {
                tilUsername.setEndIconDrawable(R.drawable.ic_username_taken)
                tilUsername.setEndIconTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#DC2626")))
                tilUsername.isEndIconVisible = true
            }
            else -> tilUsername.isEndIconVisible = false
        }
    }

    /**
     * The current user id goes with the name, so the server can judge the name relative to this
     * user.
     */
    private fun checkUsernameAvailabilityInSettings(uname: String) {
        RetrofitClient.instance.checkUsername(uname, currentUserId)
            .enqueue(object : Callback<UsernameCheckResponse> {
                override fun onResponse(c: Call<UsernameCheckResponse>, r: Response<UsernameCheckResponse>) {
                    if (!r.isSuccessful || r.body() == null) return
                    val current = etUsername.text.toString().trim()
                    // Drops responses for text the user has since changed. For example, a reply
                    // for "abcd" is ignored if the field now reads "abcde".
                    if (current != uname) return
                    setUsernameFieldStatus(if (r.body()!!.available) "available" else "taken")
                }
                override fun onFailure(c: Call<UsernameCheckResponse>, t: Throwable) {}
            })
    }

    /**
     * A named callback holding the save button and the activity. It restores the button and then
     * handles success, a 409 conflict and other errors separately.
     */
    private class UpdateUsernameCallback(
        private val btn: MaterialButton,
        private val host: SettingsActivity
    ) : Callback<UpdateUserResponse> {
        override fun onResponse(c: Call<UpdateUserResponse>, r: Response<UpdateUserResponse>) {
            btn.isEnabled = true; btn.text = host.getString(R.string.common_save)
            when {
                r.isSuccessful -> {
                    // The name sent with the request is written to preferences and
                    // currentUsername.
                    val newName = host.pendingUsername
                    Toast.makeText(host, host.getString(R.string.settings_name_updated), Toast.LENGTH_SHORT).show()
                    val prefs = host.getSharedPreferences("SelaPrefs", MODE_PRIVATE)
                    prefs.edit().putString("USERNAME", newName).apply()
                    host.currentUsername = newName
                    // The confirmed name is rewritten with the watcher muted and the cursor moved
                    // to its end, and then marked available.
                    host.suppressUsernameWatch = true
                    host.etUsername.setText(newName); host.etUsername.setSelection(newName.length)
                    host.suppressUsernameWatch = false
                    host.setUsernameFieldStatus("available")
                }
                // A 409 response shows the server's reason and marks the name as taken.
                r.code() == 409 -> {
                    val err = host.parseError(r.errorBody()?.string() ?: "")
                    Toast.makeText(host, err, Toast.LENGTH_SHORT).show()
                    host.setUsernameFieldStatus("taken")
                }
                else -> Toast.makeText(host, host.parseError(r.errorBody()?.string() ?: ""), Toast.LENGTH_SHORT).show()
            }
        }
        override fun onFailure(c: Call<UpdateUserResponse>, t: Throwable) {
            btn.isEnabled = true; btn.text = host.getString(R.string.common_save)
            Toast.makeText(host, host.getString(R.string.common_conn_err_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Works like the username callback, but on success it only stores the trimmed field text as
     * PHONE and in currentPhone.
     */
    private class UpdatePhoneCallback(
        private val btn: MaterialButton,
        private val host: SettingsActivity
    ) : Callback<UpdateUserResponse> {
        override fun onResponse(c: Call<UpdateUserResponse>, r: Response<UpdateUserResponse>) {
            btn.isEnabled = true; btn.text = host.getString(R.string.common_save)
            when {
                r.isSuccessful -> {
                    val newPhone = host.etPhone.text.toString().trim()
                    Toast.makeText(host, host.getString(R.string.settings_phone_updated), Toast.LENGTH_SHORT).show()
                    host.getSharedPreferences("SelaPrefs", MODE_PRIVATE).edit().putString("PHONE", newPhone).apply()
                    host.currentPhone = newPhone
                }
                else -> Toast.makeText(host, host.parseError(r.errorBody()?.string() ?: ""), Toast.LENGTH_SHORT).show()
            }
        }
        override fun onFailure(c: Call<UpdateUserResponse>, t: Throwable) {
            btn.isEnabled = true; btn.text = host.getString(R.string.common_save)
            Toast.makeText(host, host.getString(R.string.common_error_msg, t.message ?: ""), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends the new name with no phone value. The button shows the saving text until
     * UpdateUsernameCallback restores it.
     */
    private fun updateUsername(newName: String) {
        val btn = findViewById<MaterialButton>(R.id.btnSaveUsername)
        btn.isEnabled = false; btn.text = getString(R.string.common_saving)
        pendingUsername = newName
        RetrofitClient.instance.updateUser(UpdateUserRequest(currentUserId, newName))
            .enqueue(UpdateUsernameCallback(btn, this))
    }

    /**
     * Passes null for the name so the same update request carries only the new phone number.
     */
    private fun updatePhone(newPhone: String) {
        val btn = findViewById<MaterialButton>(R.id.btnSavePhone)
        btn.isEnabled = false; btn.text = getString(R.string.common_saving)
        RetrofitClient.instance.updateUser(UpdateUserRequest(currentUserId, null, newPhone))
            .enqueue(UpdatePhoneCallback(btn, this))
    }

    /**
     * Pulls a readable message from an error body. {"detail":"x"} gives "x", and
     * {"detail":[{"msg":"y"}]} gives "y". An empty detail array gives the invalid-data string,
     * other JSON is echoed in common_err_body, and non-JSON text gives the generic error.
     */
    fun parseError(bodyStr: String): String {
        return try {
            val json   = JSONObject(bodyStr)
            val detail = json.opt("detail")
            when {
                detail is String  -> detail
                detail is JSONArray -> {
                    if (detail.length() > 0)
                        (detail as JSONArray).getJSONObject(0)
                            .optString("msg", getString(R.string.settings_invalid_data))
                    else getString(R.string.settings_invalid_data)
                }
                else -> getString(R.string.common_err_body, bodyStr)
            }
        } catch (_: Exception) { getString(R.string.common_err_generic) }
    }

    /**
     * Background checks are cancelled before the preferences are cleared. MainActivity then starts
     * in a fresh task and this activity finishes.
     */
    private fun logout() {
        val prefs = getSharedPreferences("SelaPrefs", MODE_PRIVATE)
        // إلغاء الفحوصات الخلفية قبل مسح البيانات
        NotificationHelper.cancelBackgroundChecks(this)
        // مسح جميع البيانات المحفوظة
        prefs.edit().clear().apply()
        LocaleHelper.onLogoutReset(this)
        startActivity(Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }

    // ── تغيير صورة البروفايل ─────────────────────────────────────────────────
    private val PICK_AVATAR_REQUEST = 3001
    /**
     * The two request codes must differ so onActivityResult can tell an avatar pick from a cover
     * pick.
     */
    private val PICK_COVER_REQUEST  = 3002

    private fun pickAvatarFromGallery() {
        val intent = android.content.Intent(android.content.Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        @Suppress("DEPRECATION")
        startActivityForResult(intent, PICK_AVATAR_REQUEST)
    }

    /**
     * Handles only successful picks that carry a URI. Cancelled picks and other request codes fall
     * through with no effect.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_AVATAR_REQUEST && resultCode == RESULT_OK && data != null) {
            val uri = data.data ?: return
            uploadAvatar(uri)
        } else if (requestCode == PICK_COVER_REQUEST && resultCode == RESULT_OK && data != null) {
            val uri = data.data ?: return
            // The cover is uploaded through AvatarUploadHelper. The returned URL or path is
            // resolved as in onCreate and loaded, and the delete button is shown.
            AvatarUploadHelper.uploadCover(this, currentUserId, uri) { imageUrl ->
                val fullCov = if (imageUrl.startsWith("http")) imageUrl
                              else "https://app-backend.example$imageUrl"
                val imgCov = findViewById<android.widget.ImageView>(R.id.imgSettingsCover)
                imgCov?.visibility = View.VISIBLE
                imgCov?.let { Glide.with(this).load(fullCov).into(it) }
                findViewById<MaterialButton?>(R.id.btnDeleteCover)?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * After AvatarUploadHelper reports the new image URL, this updates the cache, loads the image
     * and shows the delete button.
     */
    private fun uploadAvatar(uri: Uri) {
        val utils = AvatarUploadHelper
        utils.upload(this, currentUserId, uri) { imageUrl ->
            // ✅ حفظ في Cache
            lifecycleScope.launch {
                try {
                    // The raw imageUrl is cached. Any cache error is swallowed so the image still
                    // loads.
                    CacheManager(this@SettingsActivity).updateProfileImage(currentUserId, imageUrl)
                } catch (e: Exception) {}
            }
            val fullUrl = if (imageUrl.startsWith("http")) imageUrl
                          else "https://app-backend.example$imageUrl"
            Glide.with(this)
                .load(fullUrl)
                .placeholder(android.R.drawable.ic_menu_myplaces)
                .into(findViewById<ImageView>(R.id.imgSettingsAvatar))
            // إظهار زر الحذف بعد الرفع
            findViewById<MaterialButton?>(R.id.btnDeletePhoto)?.visibility = View.VISIBLE
        }
    }

    // ── إدارة الجلسات النشطة ──────────────────────────────────────────────────
    private fun showSessionsDialog() {
        // The dialog first shows a loading line. The sessions callback later replaces the
        // container's contents.
        val scroll = ScrollView(this)
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(36, 24, 36, 24)
        }
        scroll.addView(container)
        val tvLoading = TextView(this).apply {
            text = getString(R.string.settings_sessions_loading)
            setPadding(8, 8, 8, 16)
        }
        container.addView(tvLoading)

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.settings_sessions_title))
            .setView(scroll)
            .setPositiveButton(getString(R.string.common_close), null)
            .create()
        // The dialog is shown before the request, so the loading text is visible while waiting.
        dialog.show()
        refreshSessionsList(this, container)
    }

    /**
     * Starts the sessions request for the given activity's user and passes the container on to
     * SessionsRefreshCallback.
     */
    private fun refreshSessionsList(activity: SettingsActivity, container: LinearLayout) {
        val uid = activity.currentUserId
        RetrofitClient.instance.getUserSessions(uid).enqueue(SessionsRefreshCallback(container, activity))
    }

    /**
     * Fills the dialog's container from the server's session list, one text row and one divider
     * for each session.
     */
    private class SessionsRefreshCallback(
        private val container: LinearLayout,
        private val host: SettingsActivity
    ) : Callback<SessionsListResponse> {
        override fun onResponse(callIgnored: Call<SessionsListResponse>, response: Response<SessionsListResponse>) {
            // The container is cleared first so the loading line disappears. A non-successful
            // response leaves the container empty.
            container.removeAllViews()
            if (response.isSuccessful && response.body() != null) {
                val sessions = response.body()!!.sessions
                if (sessions.isEmpty()) {
                    container.addView(TextView(host).apply {
                        text = host.getString(R.string.settings_sessions_empty)
                        setPadding(8, 8, 8, 8)
                    })
                } else {
                    sessions.forEach { item ->
                        val session = item
                        val row = LinearLayout(host).apply {
                            orientation = LinearLayout.HORIZONTAL
                            setPadding(8, 12, 8, 12)
                        }
                        // A session is marked as this device when its device_id equals the
                        // device's ANDROID_ID.
                        val isCurrentDevice = android.provider.Settings.Secure.getString(
                            host.contentResolver, android.provider.Settings.Secure.ANDROID_ID
                        ) == session.device_id

                        val tv = TextView(host).apply {
                            val label = session.device_brand ?: host.getString(R.string.settings_session_unknown)
                            val model = session.device_model ?: ""
                            text = buildString {
                                // A missing brand becomes the unknown label, and trim drops the
                                // trailing space when the model is empty.
                                append("$label $model".trim())
                                if (isCurrentDevice) append(host.getString(R.string.settings_session_current_suffix))
                                appendLine()
                                // Only the text before the first "T" of last_active is shown, so a
                                // timestamp in that form shows just its date part.
                                append(session.last_active.split("T").firstOrNull() ?: session.last_active)
                            }
                            textSize = 14f
                            // A width of zero with weight 1 lets the text take the full width of
                            // the row.
                            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        }
                        row.addView(tv)

                        container.addView(row)
                        // Each row is followed by a one-pixel divider.
                        container.addView(View(host).apply {
                            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
                            setBackgroundColor(android.graphics.Color.LTGRAY)
                        })
                    }
                }
            }
        }
        /**
         * On failure, the message is added below whatever the container already holds.
         */
        override fun onFailure(callIgnored: Call<SessionsListResponse>, t: Throwable) {
            container.addView(TextView(host).apply {
                text = host.getString(R.string.settings_sessions_load_failed)
                setPadding(8, 8, 8, 8)
            })
        }
    }
}
