/*
 * Runs a two-stage password reset on one screen: an email form asks the server to send a reset
 * code, and on success the screen swaps to a code-and-new-password form. Each button click checks
 * its input locally, then calls the Retrofit service with enqueue, and the callback restores the
 * button state and shows the server's message. The resend and reset actions both use userEmail,
 * which only the send-code click sets. A CountDownTimer cooldown locks both send buttons after a
 * successful send or after a 429 response with Retry-After, and onDestroy cancels it.
 */
package com.alvitra.app

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Forgot password with in-activity email -> 6-digit code -> new password flow.
 */
class ForgotPasswordActivity : SelaBaseActivity() {

    private lateinit var etEmail: EditText
    private lateinit var etCode: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var btnSendCode: Button
    private lateinit var btnResetPassword: Button
    private lateinit var btnResendResetCode: Button

    private lateinit var layoutEmailStage: LinearLayout
    private lateinit var layoutResetStage: LinearLayout
    /**
     * Address from the last send-code click. Resend and reset read this instead of etEmail, and
     * while it is empty the resend click does nothing.
     */
    private var userEmail: String = ""

    private var resendTimer: CountDownTimer? = null
    /**
     * Set by startCooldown and cleared only in onFinish. The resend click checks it as well as the
     * button's enabled state.
     */
    private var isCooldownActive = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        etEmail = findViewById(R.id.etForgotEmail)
        // Optional prefill from the launching intent. A null or empty extra leaves the field as it
        // is.
        val pre = intent.getStringExtra("PREFILL_EMAIL")
        if (!pre.isNullOrEmpty()) etEmail.setText(pre)
        etCode = findViewById(R.id.etResetCode)
        etNewPassword = findViewById(R.id.etNewPassword)
        btnSendCode = findViewById(R.id.btnSendCode)
        btnResetPassword = findViewById(R.id.btnResetPassword)
        btnResendResetCode = findViewById(R.id.btnResendResetCode)
        layoutEmailStage = findViewById(R.id.layoutEmailStage)
        layoutResetStage = findViewById(R.id.layoutResetStage)

        btnSendCode.setOnClickListener {
            val email = etEmail.text.toString().trim()
            if (email.isEmpty()) {
                Toast.makeText(this, getString(R.string.fp_enter_email), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // This is stored before the request runs, so a failed send still leaves this address
            // in place for resend.
            userEmail = email
            sendResetCode(email)
        }

        btnResendResetCode.setOnClickListener {
            if (userEmail.isNotEmpty() && !isCooldownActive) {
                sendResetCode(userEmail)
            }
        }

        btnResetPassword.setOnClickListener {
            val code = etCode.text.toString().trim()
            val newPass = etNewPassword.text.toString().trim()
            // Only the length is checked here, not whether the characters are digits.
            if (code.length != 6) {
                Toast.makeText(this, getString(R.string.fp_code_6), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (newPass.length < 8) {
                Toast.makeText(this, getString(R.string.fp_pw_8), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The password needs at least one letter and one digit. For example, "abcdefgh" passes
            // the length check but fails here, while "abcdefg1" passes both.
            if (!newPass.any { it.isLetter() } || !newPass.any { it.isDigit() }) {
                Toast.makeText(this, getString(R.string.fp_pw_alnum), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            resetPassword(userEmail, code, newPass)
        }
    }

    /**
     * The cooldown defaults to 90 seconds. coerceAtLeast turns a zero or negative value into 1
     * second, so the buttons still re-enable through onFinish.
     */
    private fun startCooldown(seconds: Int = 90) {
        // Any running timer is cancelled first so that two timers never overwrite each other's
        // labels, and an older onFinish cannot re-enable the buttons early.
        resendTimer?.cancel()
        val totalMs = seconds.coerceAtLeast(1) * 1000L
        isCooldownActive = true
        btnSendCode.isEnabled = false
        btnResendResetCode.isEnabled = false

        resendTimer = object : CountDownTimer(totalMs, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Remaining time rounds up to whole seconds. For example, 89001 ms gives
                // (89001+999)/1000 = 90, shown as mins 1 and secs 30, so the label never reads
                // zero while time remains.
                val remSec = ((millisUntilFinished + 999) / 1000).toInt()
                val mins = remSec / 60
                val secs = remSec % 60
                val t = getString(R.string.fp_wait_fmt, mins, secs)
                btnSendCode.text = t
                btnResendResetCode.text = t
            }

            // This is the only place that clears the cooldown and restores the default button
            // labels.
            override fun onFinish() {
                isCooldownActive = false
                btnSendCode.isEnabled = true
                btnResendResetCode.isEnabled = true
                btnSendCode.text = getString(R.string.fp_send_code_btn)
                btnResendResetCode.text = getString(R.string.verify_resend_btn)
            }
        }.start()
    }

    /**
     * The timer is cancelled so that pending ticks do not update views after the activity is
     * destroyed.
     */
    override fun onDestroy() {
        resendTimer?.cancel()
        super.onDestroy()
    }

    private fun sendResetCode(email: String) {
        // Both buttons stay disabled while the request runs. Every callback path then either
        // starts a cooldown or re-enables them.
        btnSendCode.isEnabled = false
        btnResendResetCode.isEnabled = false
        btnSendCode.text = getString(R.string.common_sending)
        btnResendResetCode.text = getString(R.string.common_sending)
        RetrofitClient.getInstance().forgotPassword(ForgotPasswordRequest(email))
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    if (response.isSuccessful && response.body() != null) {
                        Toast.makeText(
                            this@ForgotPasswordActivity,
                            response.body()!!.message,
                            Toast.LENGTH_LONG
                        ).show()
                        // The screen moves to the reset stage only after the server accepts the
                        // send.
                        layoutEmailStage.visibility = View.GONE
                        layoutResetStage.visibility = View.VISIBLE
                        startCooldown(90)
                    } else {
                        // Retry-After is read only as whole seconds. A value that is not an
                        // integer gives null and falls through to re-enabling the buttons
                        // immediately.
                        val retrySec = response.headers()["Retry-After"]?.toIntOrNull()
                        // Only a 429 with a positive delay locks the buttons. For example,
                        // Retry-After: 30 starts a 30-second cooldown that shows mins 0 and secs
                        // 30.
                        if (response.code() == 429 && retrySec != null && retrySec > 0) {
                            startCooldown(retrySec)
                        } else {
                            btnSendCode.isEnabled = true
                            btnResendResetCode.isEnabled = true
                            btnSendCode.text = getString(R.string.fp_send_code_btn)
                            btnResendResetCode.text = getString(R.string.verify_resend_btn)
                        }
                        // The message comes from the "detail" field of the error JSON. A missing
                        // error body becomes "{}" and keeps the generic text, and a body that
                        // fails to parse throws, is ignored, and also keeps it.
                        var errorMsg = getString(R.string.common_err_generic)
                        try {
                            val errorJson = response.errorBody()?.string() ?: "{}"
                            val json = JSONObject(errorJson)
                            errorMsg = json.optString("detail", getString(R.string.common_err_generic))
                        } catch (_: Exception) {}
                        Toast.makeText(this@ForgotPasswordActivity, errorMsg, Toast.LENGTH_LONG).show()
                    }
                }

                // On a network failure the buttons are restored at once, with no cooldown.
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    btnSendCode.isEnabled = true
                    btnResendResetCode.isEnabled = true
                    btnSendCode.text = getString(R.string.fp_send_code_btn)
                    btnResendResetCode.text = getString(R.string.verify_resend_btn)
                    Toast.makeText(
                        this@ForgotPasswordActivity,
                        getString(R.string.common_conn_err_msg, t.message ?: ""),
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    private fun resetPassword(email: String, code: String, newPass: String) {
        // Both callbacks re-enable the button and reset its label, so a failed attempt can be
        // retried.
        btnResetPassword.isEnabled = false
        btnResetPassword.text = getString(R.string.fp_changing)
        RetrofitClient.getInstance().resetPassword(ResetPasswordRequest(email, code, newPass))
            .enqueue(object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    btnResetPassword.isEnabled = true
                    btnResetPassword.text = getString(R.string.settings_change_pw)
                    if (response.isSuccessful && response.body() != null) {
                        Toast.makeText(
                            this@ForgotPasswordActivity,
                            response.body()!!.message,
                            Toast.LENGTH_LONG
                        ).show()
                        // On success the screen closes, and onDestroy cancels any running
                        // cooldown.
                        finish()
                    } else {
                        // fp_bad_code is the fallback text for any failed response that has no
                        // readable "detail".
                        var errorMsg = getString(R.string.fp_bad_code)
                        try {
                            val errorJson = response.errorBody()?.string() ?: "{}"
                            val json = JSONObject(errorJson)
                            errorMsg = json.optString("detail", getString(R.string.fp_bad_code))
                        } catch (_: Exception) {}
                        Toast.makeText(this@ForgotPasswordActivity, errorMsg, Toast.LENGTH_LONG).show()
                    }
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    btnResetPassword.isEnabled = true
                    btnResetPassword.text = getString(R.string.settings_change_pw)
                    Toast.makeText(
                        this@ForgotPasswordActivity,
                        getString(R.string.common_conn_err_msg, t.message ?: ""),
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }
}
