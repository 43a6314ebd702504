/*
 * Works out which of two languages, English or Arabic, the app shows, and the matching layout and
 * text direction. Logged-in users keep their choice in shared preferences. Guests keep it only in
 * an in-memory field, which logout clears and setting a registered language clears. Every read
 * goes through getActiveLang, which checks the login flags first. wrapContext builds a
 * locale-bound context from that language, and the string resolvers and the picker dialog use it.
 * switchLanguage saves the choice, sends it to the server for users with an id, then recreates or
 * restarts the screen so that wrapped contexts pick up the change.
 */
package com.alvitra.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

/**
 * Single source of truth for app language and RTL/LTR.
 *
 * - Registered users: language stored in SharedPreferences (APP_LANG) + API sync.
 * - Guest/trial: [guestSessionLang] held in RAM only.
 */
object LocaleHelper {

    private const val PREFS_NAME = "SelaPrefs"
    private const val KEY_USER_LANG = "APP_LANG"
    const val DEFAULT_LANG = "ar"

    /** Guest pre-login language (session only). Null = use default Arabic. */
    @Volatile
    private var guestSessionLang: String? = null

    /** Application context. */
    @Volatile
    var appContext: Context? = null

    /**
     * Reduces any tag to a base code by trimming, lowercasing, treating underscore as hyphen and
     * keeping the part before the first hyphen, so "en_US" becomes "en", and "fr", null or blank
     * all fall to the default.
     */
    fun normalizeLang(raw: String?): String {
        val s = raw?.trim()?.lowercase(Locale.US)?.replace("_", "-")?.substringBefore("-") ?: ""
        return if (s in setOf("en", "us", "gb", "uk")) "en" else DEFAULT_LANG
    }

    /**
     * Both checks must pass; a true login flag without a positive USER_ID still counts as a guest.
     */
    fun isLoggedInUser(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean("IS_LOGGED_IN", false) && prefs.getInt("USER_ID", -1) > 0
    }

    /**
     * Stored values are normalized on read, so a malformed saved string still yields "en" or "ar".
     */
    fun getActiveLang(context: Context): String {
        return if (isLoggedInUser(context)) {
            normalizeLang(
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_USER_LANG, DEFAULT_LANG)
            )
        } else {
            guestSessionLang ?: DEFAULT_LANG
        }
    }

    /**
     * Active languages are only "en" or "ar", so English means LTR and everything else means RTL.
     */
    fun isRtl(context: Context): Boolean = getActiveLang(context) == "ar"

    fun layoutDir(context: Context): Int =
        if (isRtl(context)) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR

    fun textDir(context: Context): Int =
        if (isRtl(context)) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR

    fun localeFor(lang: String): Locale {
        val norm = normalizeLang(lang)
        return if (norm == "en") Locale.ENGLISH else Locale("ar")
    }

    /**
     * Also sets the JVM default locale, so formatting done outside wrapped contexts follows the
     * guest choice.
     */
    fun setGuestSessionLang(lang: String) {
        val norm = normalizeLang(lang)
        guestSessionLang = norm
        Locale.setDefault(localeFor(norm))
    }

    fun setRegisteredUserLang(context: Context, lang: String) {
        val norm = normalizeLang(lang)
        // Drops any guest choice so only the stored value applies from here on.
        guestSessionLang = null
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_USER_LANG, norm)
            .apply()
        Locale.setDefault(localeFor(norm))
    }

    fun syncFromUser(context: Context, preferredLang: String?) {
        val norm = normalizeLang(preferredLang)
        setRegisteredUserLang(context, norm)
    }

    /**
     * The stored preference is left in place; once the login flags are cleared, getActiveLang no
     * longer reads it, so the language returns to Arabic.
     */
    fun onLogoutReset(context: Context) {
        guestSessionLang = null
        Locale.setDefault(localeFor(DEFAULT_LANG))
    }

    fun wrapContext(base: Context): Context {
        val lang = getActiveLang(base)
        val locale = localeFor(lang)
        Locale.setDefault(locale)
        // Copying the base configuration keeps its other settings and changes only the locale and
        // layout direction.
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        // Resources read through the returned context resolve for the active language; base itself
        // is not modified.
        return base.createConfigurationContext(config)
    }

    fun localizedContext(context: Context): Context = wrapContext(context)

    fun applyWindowDirection(activity: android.app.Activity) {
        // Any exception, such as a missing window, is swallowed so direction setting cannot crash
        // the caller.
        try {
            activity.window.decorView.layoutDirection = layoutDir(activity)
        } catch (_: Exception) {
        }
    }

    private fun containsArabic(text: String?): Boolean {
        if (text.isNullOrEmpty()) return false
        // Checks the Arabic Unicode block U+0600 to U+06FF; a single such character is enough.
        return text.any { it.code in 0x0600..0x06FF }
    }

    /**
     * Falls back to the localized default name when the server text is blank, or, in English mode,
     * when it is the fixed Arabic name or contains Arabic; in Arabic mode the server text is
     * returned as is.
     */
    fun resolveGuestAccountName(context: Context, serverName: String?): String {
        val ctx = localizedContext(context)
        val raw = serverName?.trim().orEmpty()
        if (raw.isEmpty()) return ctx.getString(R.string.guest_account_name)
        val lang = getActiveLang(context)
        if (lang == "en" && (raw == "تواصل" || containsArabic(raw))) {
            return ctx.getString(R.string.guest_account_name)
        }
        return raw
    }

    /**
     * Same fallback rule as the account name, without the fixed-name check.
     */
    fun resolveGuestWelcomeText(context: Context, serverText: String?): String {
        val ctx = localizedContext(context)
        val raw = serverText?.trim().orEmpty()
        if (raw.isEmpty()) return ctx.getString(R.string.guest_welcome_text)
        val lang = getActiveLang(context)
        if (lang == "en" && containsArabic(raw)) {
            return ctx.getString(R.string.guest_welcome_text)
        }
        return raw
    }

    /** Apply language for current user type; registered → API; guest → session only. */
    fun switchLanguage(activity: Activity, targetLang: String, restartToHome: Boolean = false) {
        val norm = normalizeLang(targetLang)
        // Picking the current language returns early, so no recreate or server call happens.
        if (norm == getActiveLang(activity)) return

        if (isLoggedInUser(activity)) {
            val userId = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt("USER_ID", -1)
            // Saved locally before the request, so the UI switches even if the server call fails;
            // only a non-success HTTP response shows an error toast, and network failures are
            // ignored.
            setRegisteredUserLang(activity, norm)
            if (userId > 0) {
                RetrofitClient.getInstance().updateUserLanguage(
                    UpdateLanguageRequest(userId, norm)
                ).enqueue(object : Callback<UpdateLanguageResponse> {
                    override fun onResponse(
                        call: Call<UpdateLanguageResponse>,
                        response: Response<UpdateLanguageResponse>
                    ) {
                        if (!response.isSuccessful) {
                            val lctx = localizedContext(activity.applicationContext)
                            Toast.makeText(
                                lctx,
                                lctx.getString(R.string.lang_save_err_toast),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    override fun onFailure(call: Call<UpdateLanguageResponse>, t: Throwable) {}
                })
                // The socket is reconnected with the same user id after the change.
                SelaWebSocketManager.disconnect()
                SelaWebSocketManager.connect(userId)
            }
            // The success toast appears immediately, before the server has answered.
            val lctx = localizedContext(activity.applicationContext)
            Toast.makeText(
                lctx,
                lctx.getString(R.string.lang_saved_toast),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            setGuestSessionLang(norm)
        }

        // A restart clears the task and opens HomeActivity fresh; otherwise only this activity is
        // recreated so its context is wrapped again.
        if (restartToHome) {
            val intent = Intent(activity, HomeActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            activity.startActivity(intent)
            activity.finish()
        } else {
            activity.recreate()
        }
    }

    fun showLanguagePickerDialog(activity: Activity) {
        val ctx = localizedContext(activity)
        val current = getActiveLang(activity)
        // Index 1 is English and 0 is Arabic, matching the order of items below.
        val checked = if (current == "en") 1 else 0
        val items = arrayOf(
            ctx.getString(R.string.lang_ar),
            ctx.getString(R.string.lang_en)
        )
        AlertDialog.Builder(activity)
            .setTitle(ctx.getString(R.string.lang_card_title))
            .setSingleChoiceItems(items, checked) { dialog, which ->
                dialog.dismiss()
                // The chosen index maps back to a language code, and the activity is recreated in
                // place.
                switchLanguage(activity, if (which == 1) "en" else "ar", restartToHome = false)
            }
            .setNegativeButton(ctx.getString(R.string.common_cancel), null)
            .show()
    }
}
