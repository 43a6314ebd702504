/*
 * Manages guest browsing: it reads the saved login state to decide whether the user is a guest,
 * routes guests to the home, login or registration screens, and blocks interactive actions behind
 * a sign-in dialog. Server settings passed to updateConfig replace the display fields, which the
 * dialog then reads through LocaleHelper. Once per calendar day, after enough dwell, touch and
 * scroll activity, it fetches a challenge. It solves a SHA-256 proof of work on a background
 * thread and posts the interaction metrics for verification. verificationInFlight and
 * verifiedVisitDay coordinate these asynchronous steps across repeated calls.
 */
package com.alvitra.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * وضع الضيف (المعاينة):
 *
 * يُمكّن المستخدم غير المسجّل من التصفح، مع قفل ميزات الكتابة/التفاعل خلف نافذة تسجيل الدخول/التسجيل.
 * معرّف المستخدم 0 يمثّل الضيف.
 */
object GuestAuthHelper {

    /**
     * resolveUserId returns this value for guests; it agrees with isGuest, which treats any saved
     * ID of zero or below as a guest.
     */
    const val GUEST_USER_ID = 0
    const val EXTRA_GUEST_MODE = "EXTRA_GUEST_MODE"
    const val EXTRA_FORCE_AUTH_SCREEN = "EXTRA_FORCE_AUTH_SCREEN"

    @Volatile var guestModeEnabled: Boolean = true
    @Volatile var guestAccountName: String = "تواصل"
    @Volatile var guestWelcomeText: String =
        "تتصفح الآن كزائر عبر حساب تواصل — سجّل الدخول أو أنشئ حساباً مجانياً للتفاعل ونشر المحتوى"
    @Volatile var configLoaded: Boolean = false
    @Volatile var isGuestSession: Boolean = false
    /**
     * Blocks overlapping verification attempts; every exit path of reportHumanGuestIfReady's async
     * work clears it again.
     */
    @Volatile private var verificationInFlight = false
    /** يوم التقويم (yyyy-MM-dd) الذي نجح فيه التحقق من الزائر. */
    @Volatile private var verifiedVisitDay: String = ""

    fun getAccountName(ctx: Context): String =
        LocaleHelper.resolveGuestAccountName(ctx, guestAccountName)

    fun getWelcomeText(ctx: Context): String =
        LocaleHelper.resolveGuestWelcomeText(ctx, guestWelcomeText)

    /**
     * A null config changes nothing and leaves configLoaded false. A blank name or welcome text
     * keeps the previous value, but guestModeEnabled is always overwritten.
     */
    fun updateConfig(cfg: PublicConfigResponse?) {
        if (cfg == null) return
        guestModeEnabled = cfg.guest_mode_enabled
        if (cfg.guest_account_name.isNotBlank()) guestAccountName = cfg.guest_account_name.trim()
        if (cfg.guest_welcome_text.isNotBlank()) guestWelcomeText = cfg.guest_welcome_text.trim()
        configLoaded = true
    }

    /**
     * A user counts as a guest unless both conditions hold. For example, IS_LOGGED_IN true with no
     * saved USER_ID reads -1 and still counts as a guest.
     */
    fun isGuest(ctx: Context): Boolean {
        val prefs = ctx.getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
        val loggedIn = prefs.getBoolean("IS_LOGGED_IN", false)
        val uid = prefs.getInt("USER_ID", -1)
        return !loggedIn || uid <= 0
    }

    /**
     * isGuest has already rejected IDs of zero or below, so this path only returns a positive
     * saved ID.
     */
    fun resolveUserId(ctx: Context): Int {
        if (isGuest(ctx)) return GUEST_USER_ID
        return ctx.getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
            .getInt("USER_ID", -1)
    }

    /**
     * يعيد ضبط علم جلسة الضيف الحية.
     */
    fun clearGuestRuntime() {
        isGuestSession = false
    }

    /**
     * ينتقل إلى شاشة الرئيسية كضيف ويُنهي النشاط الحالي.
     */
    fun enterGuestHome(activity: Activity) {
        // Set before navigating; clearGuestRuntime is the only place that resets it.
        isGuestSession = true
        val intent = Intent(activity, HomeActivity::class.java).apply {
            putExtra(EXTRA_GUEST_MODE, true)
            // If HomeActivity is already in the back stack, CLEAR_TOP with SINGLE_TOP removes the
            // activities above it and delivers this intent to that instance.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        activity.startActivity(intent)
        activity.finish()
    }

    /** يفتح شاشة الدخول عند الطلب. */
    fun openLogin(ctx: Context) {
        val i = Intent(ctx, MainActivity::class.java).apply {
            putExtra(EXTRA_FORCE_AUTH_SCREEN, true)
            // NEW_TASK lets a non-Activity context start the screen; CLEAR_TOP drops anything
            // above an existing MainActivity.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(i)
    }

    fun openRegister(ctx: Context) {
        val i = Intent(ctx, RegisterActivity::class.java).apply {
            // Only a non-Activity context needs NEW_TASK to start an activity.
            if (ctx !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(i)
    }

    /**
     * يعيد true إن لم يكن المستخدم ضيفاً؛ وإلا يعرض نافذة الدخول/التسجيل (إن أمكن) ويعيد false.
     */
    fun requireAuth(activity: Activity, reason: String): Boolean {
        if (!isGuest(activity)) return true
        // Returns false for a guest even when no dialog can be shown, so callers must block the
        // action on any false result.
        if (activity.isFinishing || activity.isDestroyed) return false
        showAuthDialog(activity, reason)
        return false
    }

    fun showAuthDialog(activity: Activity, reason: String) {
        // Showing a dialog on a finishing or destroyed activity would fail because its window is
        // gone.
        if (activity.isFinishing || activity.isDestroyed) return
        val acctName = getAccountName(activity)
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // اتجاه التخطيط يتبع لغة التطبيق.
            layoutDirection = LocaleHelper.layoutDir(activity)
            // Padding values are raw pixels, not dp.
            setPadding(48, 36, 48, 20)
        }
        val badge = TextView(activity).apply {
            text = activity.getString(R.string.guest_badge_browse, acctName)
            textSize = 12f
            setTextColor(Color.parseColor("#1D4ED8"))
            setPadding(24, 10, 24, 10)
            val r = GradientDrawable().apply {
                setColor(Color.parseColor("#EFF6FF"))
                setStroke(2, Color.parseColor("#BFDBFE"))
                // A radius larger than half the view height rounds the ends fully, giving a pill
                // shape.
                cornerRadius = 999f
            }
            background = r
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        val title = TextView(activity).apply {
            text = activity.getString(R.string.guest_dialog_title)
            textSize = 18f
            setTextColor(Color.parseColor("#0F172A"))
            setTypeface(null, android.graphics.Typeface.BOLD)
            setPadding(0, 24, 0, 12)
        }
        val tvReason = TextView(activity).apply {
            text = reason
            textSize = 14.5f
            setTextColor(Color.parseColor("#334155"))
            setLineSpacing(6f, 1f)
        }
        val tvNote = TextView(activity).apply {
            text = activity.getString(R.string.guest_dialog_note, acctName)
            textSize = 12.5f
            setTextColor(Color.parseColor("#64748B"))
            setLineSpacing(5f, 1f)
            setPadding(0, 18, 0, 4)
        }
        container.addView(badge)
        container.addView(title)
        container.addView(tvReason)
        container.addView(tvNote)

        // The negative button has no listener, so it only dismisses the dialog.
        AlertDialog.Builder(activity)
            .setView(container)
            .setPositiveButton(activity.getString(R.string.guest_dialog_login)) { _, _ -> openLogin(activity) }
            .setNeutralButton(activity.getString(R.string.guest_dialog_register)) { _, _ -> openRegister(activity) }
            .setNegativeButton(activity.getString(R.string.guest_dialog_continue), null)
            .show()
    }

    /**
     * بعد حد أدنى من التفاعل، يتحقق مرة يومياً من أن الزائر إنسان عبر تحدٍّ وإثبات عمل؛
     * عند الفشل تُعاد المحاولة في الاستدعاء التالي.
     */
    fun reportHumanGuestIfReady(
        activity: Activity,
        dwellMs: Int,
        touchCount: Int,
        scrollSteps: Int,
        scrollPx: Int,
    ) {
        if (!isGuest(activity)) return
        val minDwellMs = 3500
        val minTouches = 2
        val minScrollSteps = 2
        // All three thresholds must be met, and scrollPx is not checked. For example, 4000 ms with
        // 3 touches but 1 scroll step returns without any request.
        if (dwellMs < minDwellMs || touchCount < minTouches || scrollSteps < minScrollSteps) return

        // Formats in the device's default time zone; Locale.US keeps the digits ASCII so the key
        // compares consistently.
        val dayKey = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        if (verifiedVisitDay == dayKey || verificationInFlight) return
        verificationInFlight = true

        // Screen size and model are captured here, before the async work starts.
        val dm = activity.resources.displayMetrics
        val sw = dm.widthPixels
        val sh = dm.heightPixels
        val model = (Build.MODEL ?: "Android").take(64)

        RetrofitClient.instance.getVisitorChallenge()
            .enqueue(object : Callback<VisitorChallengeResponse> {
                override fun onResponse(
                    call: Call<VisitorChallengeResponse>,
                    response: Response<VisitorChallengeResponse>
                ) {
                    val ch = response.body()
                    // Any unusable challenge clears the flag, so the next qualifying call retries.
                    if (!response.isSuccessful || ch == null || !ch.ok || ch.challenge.isBlank()) {
                        verificationInFlight = false
                        return
                    }
                    // Solving can take up to 400,000 hashes, so it runs off the thread that
                    // delivers Retrofit callbacks.
                    Thread {
                        try {
                            val pow = solvePow(ch.nonce, ch.pow_bits)
                            // The guest check is repeated because the user may have logged in
                            // while the puzzle was being solved; a blank result means no solution
                            // was found.
                            if (pow.isBlank() || !isGuest(activity)) {
                                verificationInFlight = false
                                return@Thread
                            }
                            // trusted_events_total is the sum of touches and scroll steps; for
                            // example, 3 touches and 2 steps give 5.
                            val req = HumanVerifyRequest(
                                ch.challenge,
                                pow,
                                "android",
                                dwellMs,
                                dwellMs,
                                touch_count = touchCount,
                                scroll_steps = scrollSteps,
                                scroll_px = scrollPx,
                                screen_w = sw,
                                screen_h = sh,
                                trusted_events_total = touchCount + scrollSteps,
                                device_model = model
                            )
                            // execute() is synchronous, which is allowed here because this already
                            // runs on a worker thread.
                            val verifyResp = RetrofitClient.instance.verifyHumanVisitor(request = req).execute()
                            // An unsuccessful response leaves verifiedVisitDay unchanged, so a
                            // later call the same day tries again.
                            if (verifyResp.isSuccessful) {
                                verifiedVisitDay = dayKey
                            }
                        } catch (_: Exception) {
                        } finally {
                            // Runs on success, on a swallowed exception, and after return@Thread
                            // alike.
                            verificationInFlight = false
                        }
                    }.start()
                }

                override fun onFailure(call: Call<VisitorChallengeResponse>, t: Throwable) {
                    verificationInFlight = false
                }
            })
    }

    // يبحث عن لاحقة تجعل أول bits بت من SHA-256(nonce:candidate) أصفاراً.
    private fun solvePow(nonce: String, bits: Int): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val maxTry = 400_000
        val shift = 32 - bits
        for (i in 0 until maxTry) {
            // Candidates count up in base 36: "0" through "9", then "a" through "z", then "10",
            // and so on.
            val candidate = Integer.toString(i, 36)
            val m = (nonce + ":" + candidate).toByteArray(Charsets.UTF_8)
            val b = digest.digest(m)
            // Masking with 0xff undoes Byte sign extension; the first four digest bytes form a
            // big-endian 32-bit value.
            val x = ((b[0].toInt() and 0xff) shl 24) or
                ((b[1].toInt() and 0xff) shl 16) or
                ((b[2].toInt() and 0xff) shl 8) or
                (b[3].toInt() and 0xff)
            // Shifting right by 32 - bits keeps only the top bits bits. For example, bits = 8
            // gives a shift of 24, so the first digest byte must be zero, about 1 in 256
            // candidates. With bits <= 0, "0" is returned at once.
            if (bits <= 0 || (x ushr shift) == 0) return candidate
        }
        // The caller treats this empty result as a failed attempt.
        return ""
    }
}
