/*
 * Runs the screen where the user types an emailed verification code, either to activate a new
 * registration or to finish logging in an existing account, as chosen by the LOGIN_EXISTING extra.
 * onCreate reads the email and mode, wires both buttons and starts a resend cooldown at once. The
 * shared timer and isCooldownActive flag decide when the resend button works. Verify sends the
 * code with device details to one of two endpoints. A login success stores the user and session in
 * SelaPrefs and clears the task into HomeActivity, while other successes go to MainActivity.
 */
package com.alvitra.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * מסך הזנת קוד אימות – אחרי הרשמה או אחרי אימות כתובת לפני התחברות.
 */
class VerifyCodeActivity : SelaBaseActivity() {

    private lateinit var etCode: EditText
    private lateinit var btnVerify: Button
    private lateinit var btnResendCode: Button

    /**
     * Comes from EXTRA_EMAIL; when it is null, the verify click does nothing and resend is
     * skipped.
     */
    private var userEmail: String? = null
    /**
     * Picks login verification over registration activation, which changes the title, the button
     * text and the endpoint called.
     */
    private var isLoginExisting: Boolean = false

    /** טיימר לקולדאון בין שליחות קוד */
    private var resendTimer: CountDownTimer? = null
    /**
     * Set by startCooldown and cleared only in the timer's onFinish; resend clicks are ignored
     * while it is true, on top of the button being disabled.
     */
    private var isCooldownActive: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // RetrofitClient is initialised with the application context before any request below
        // calls getInstance.
        RetrofitClient.init(applicationContext)
        setContentView(R.layout.activity_verify_code)

        etCode = findViewById(R.id.etVerificationCode)
        btnVerify = findViewById(R.id.btnVerify)
        btnResendCode = findViewById(R.id.btnResendVerifyCode)

        userEmail = intent.getStringExtra("EXTRA_EMAIL")
        isLoginExisting = intent.getBooleanExtra("LOGIN_EXISTING", false)

        if (isLoginExisting) {
            title = getString(R.string.verify_title_login)
            btnVerify.text = getString(R.string.verify_btn_login)
        }

        // The resend button starts disabled for 90 seconds as soon as the screen opens.
        startCooldown(90)

        btnVerify.setOnClickListener {
            val code = etCode.text.toString().trim()
            if (code.isEmpty()) {
                Toast.makeText(this, getString(R.string.verify_enter_code), Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }
            // With no email the click silently does nothing, even for a non-empty code.
            userEmail?.let { email -> verifyCodeOnServer(email, code) }
        }

        // --- כפתור שליחת קוד מחדש ---
        btnResendCode.setOnClickListener {
            val email = userEmail?.trim()
            // A blank email or a running cooldown makes the click a no-op.
            if (!email.isNullOrEmpty() && !isCooldownActive) {
                resendCode(email)
            }
        }
    }

    /** מפעיל קולדאון לכפתור השליחה מחדש. */
    private fun startCooldown(seconds: Int = 90) {
        // Cancelling the old timer keeps a single countdown writing to the button; otherwise an
        // older timer's onFinish could re-enable it in the middle of a newer cooldown.
        resendTimer?.cancel()
        // Zero or negative values become 1 second, so the timer still runs and reaches onFinish.
        val cd = seconds.coerceAtLeast(1)
        isCooldownActive = true
        btnResendCode.isEnabled = false

        resendTimer = object : CountDownTimer(cd * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up so the label never reads 0 while time remains: 61500 ms gives (61500 +
                // 999) / 1000 = 62, shown as m = 1, s = 2.
                val remaining = ((millisUntilFinished + 999) / 1000).toInt()
                val m = remaining / 60
                val s = remaining % 60
                btnResendCode.text = getString(R.string.verify_wait_fmt, m, s)
            }

            override fun onFinish() {
                isCooldownActive = false
                btnResendCode.isEnabled = true
                btnResendCode.text = getString(R.string.verify_resend_btn)
            }
        }.start()
    }

    /**
     * Cancelling stops ticks from updating the button after the activity is gone.
     */
    override fun onDestroy() {
        resendTimer?.cancel()
        super.onDestroy()
    }

    /** שולח קוד אימות מחדש */
    private fun resendCode(email: String) {
        // The button is disabled during the request to block duplicate sends, but isCooldownActive
        // stays unchanged until a cooldown starts.
        btnResendCode.isEnabled = false
        btnResendCode.text = getString(R.string.common_sending)

        val call = RetrofitClient.getInstance().resendVerificationCode(ResendCodeRequest(email))
        call.enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    Toast.makeText(
                        this@VerifyCodeActivity,
                        response.body()!!.message,
                        Toast.LENGTH_LONG
                    ).show()
                    // A successful resend restarts the full 90-second cooldown.
                    startCooldown(90)
                } else {
                    // Retry-After is parsed only as whole seconds; a missing header or an
                    // HTTP-date value gives null.
                    val retryAfter = response.headers()["Retry-After"]?.toIntOrNull()
                    // Only a 429 with a positive Retry-After starts a cooldown of that length,
                    // e.g. 30 shows 0:30; any other error re-enables the button at once.
                    if (response.code() == 429 && retryAfter != null && retryAfter > 0) {
                        startCooldown(retryAfter)
                    } else {
                        btnResendCode.isEnabled = true
                        btnResendCode.text = getString(R.string.verify_resend_btn)
                    }

                    // The toast text is the "detail" field of a JSON error body; an empty body
                    // becomes "{}" and yields the fallback, and non-JSON text lands in the catch.
                    val msg = try {
                        val errorBody = response.errorBody()?.string() ?: "{}"
                        val jsonObject = JSONObject(errorBody)
                        jsonObject.optString("detail", getString(R.string.verify_resend_fail))
                    } catch (e: Exception) {
                        getString(R.string.verify_resend_fail)
                    }
                    Toast.makeText(this@VerifyCodeActivity, msg, Toast.LENGTH_LONG).show()
                }
            }

            // On a network failure the button is restored and the throwable's message, or an empty
            // string, fills the error text.
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                btnResendCode.isEnabled = true
                btnResendCode.text = getString(R.string.verify_resend_btn)
                Toast.makeText(
                    this@VerifyCodeActivity,
                    getString(R.string.common_server_conn_err_msg, t.message ?: ""),
                    Toast.LENGTH_LONG
                ).show()
            }
        })
    }

    private fun verifyCodeOnServer(email: String, code: String) {
        // trim drops the edge space when MANUFACTURER or MODEL is empty.
        val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        val request = VerifyRequest(
            email = email,
            code = code,
            device_name = deviceName,
            device_type = "android"
        )

        // The login path returns early, so the registration call below runs only when
        // isLoginExisting is false.
        if (isLoginExisting) {
            RetrofitClient.getInstance().verifyEmailLogin(request).enqueue(object : Callback<VerifyResponse> {
                override fun onResponse(call: Call<VerifyResponse>, response: Response<VerifyResponse>) {
                    // An error status or an empty body counts as an invalid code; no retry or
                    // cooldown follows.
                    if (response.isSuccessful && response.body() != null) {
                        val body = response.body()!!
                        val user = body.user
                        if (user != null) {
                            // apply writes asynchronously; the display name falls back to the
                            // username, the email to the one entered, and phone and token to empty
                            // strings.
                            getSharedPreferences("SelaPrefs", MODE_PRIVATE).edit()
                                .putBoolean("IS_LOGGED_IN", true)
                                .putInt("USER_ID", user.id)
                                .putString("USERNAME", user.username)
                                .putString("DISPLAY_NAME", user.display_name ?: user.username)
                                .putString("EMAIL", user.email ?: email)
                                .putString("PHONE", user.phone ?: "")
                                .putString("PROFILE_IMAGE_URL", user.profile_image_url)
                                .putString("SESSION_TOKEN", body.session_token ?: "")
                                .apply()
                            GuestAuthHelper.clearGuestRuntime()
                            // The locale is synced from the user's preference before the localized
                            // context is built, so the toast follows the new language.
                            LocaleHelper.syncFromUser(this@VerifyCodeActivity, user.preferred_lang)
                            val lctx = LocaleHelper.localizedContext(this@VerifyCodeActivity)
                            Toast.makeText(
                                lctx,
                                lctx.getString(R.string.verify_login_ok),
                                Toast.LENGTH_LONG
                            ).show()
                            val intent = Intent(this@VerifyCodeActivity, HomeActivity::class.java)
                            // NEW_TASK with CLEAR_TASK removes this screen and any earlier ones,
                            // so Back cannot return to verification.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                            finish()
                        } else {
                            // A success without a user object still counts as verified, and the
                            // user is sent to MainActivity to log in.
                            Toast.makeText(this@VerifyCodeActivity, getString(R.string.verify_ok_login_now), Toast.LENGTH_LONG).show()
                            startActivity(Intent(this@VerifyCodeActivity, MainActivity::class.java))
                            finish()
                        }
                    } else {
                        Toast.makeText(this@VerifyCodeActivity, getString(R.string.verify_code_invalid), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<VerifyResponse>, t: Throwable) {
                    Toast.makeText(this@VerifyCodeActivity, getString(R.string.common_server_conn_err_msg, t.message ?: ""), Toast.LENGTH_LONG).show()
                }
            })
            return
        }

        RetrofitClient.getInstance().verifyEmail(request).enqueue(object : Callback<VerifyResponse> {
            override fun onResponse(call: Call<VerifyResponse>, response: Response<VerifyResponse>) {
                // This path checks only the status; the response body is ignored.
                if (response.isSuccessful) {
                    Toast.makeText(this@VerifyCodeActivity, getString(R.string.verify_activated_ok), Toast.LENGTH_LONG).show()
                    startActivity(Intent(this@VerifyCodeActivity, MainActivity::class.java))
                    finish()
                } else {
                    Toast.makeText(this@VerifyCodeActivity, getString(R.string.verify_code_invalid), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<VerifyResponse>, t: Throwable) {
                Toast.makeText(this@VerifyCodeActivity, getString(R.string.common_server_conn_err_msg, t.message ?: ""), Toast.LENGTH_LONG).show()
            }
        })
    }
}
