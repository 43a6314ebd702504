/*
 * Registration screen that checks email, optional phone and password locally. It then fetches a
 * proof-of-work challenge and brute-forces a base-36 solution on a background thread, and hands
 * the request back to the main thread for an asynchronous submit. The button stays disabled from
 * the click until either callback restores it. On success the email goes to VerifyCodeActivity and
 * this screen closes. On failure the JSON error body is parsed into a message shown in tvError.
 */
package com.alvitra.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : SelaBaseActivity() {

    private lateinit var etEmail: EditText
    private lateinit var etPhone: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnRegister: Button
    private lateinit var tvError: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 🛠️ مكالمة مباشرة مع باني الكلينت الموحد
        RetrofitClient.init(applicationContext)
        setContentView(R.layout.activity_register)

        etEmail = findViewById(R.id.etRegEmail)
        etPhone = findViewById(R.id.etRegPhone)
        etPassword = findViewById(R.id.etRegPassword)
        btnRegister = findViewById(R.id.btnRegister)
        tvError = findViewById(R.id.tvRegisterError)

        btnRegister.setOnClickListener {
            val email = etEmail.text.toString().trim()
            val phone = etPhone.text.toString().trim()
            val pass = etPassword.text.toString().trim()

            // Only email and password are required; a blank phone is later sent as null rather
            // than an empty string.
            if (email.isEmpty() || pass.isEmpty()) {
                showError(getString(R.string.reg_fill_email_pw))
                return@setOnClickListener
            }

            // Length is counted after trimming, so leading or trailing spaces do not count toward
            // the eight characters.
            if (pass.length < 8) {
                showError(getString(R.string.reg_pw_min_len))
                return@setOnClickListener
            }

            // Example: "abcdefgh" passes the length check but fails here, while "abcdefg1" passes
            // all three checks.
            if (pass.none { it.isLetter() } || pass.none { it.isDigit() }) {
                showError(getString(R.string.reg_pw_letter_digit))
                return@setOnClickListener
            }

            hideError()
            performRegistration(email, phone, pass)
        }

        findViewById<TextView>(R.id.tvBackToLogin).setOnClickListener {
            finish()
        }
    }

    /**
     * يحلّ تحدّي PoW: يبحث عن solution بحيث تكون أعلى bits بتاً من أول 4 بايتات في
     *   digest = SHA-256( nonce + ":" + solution ) مساوية للصفر.
     * الـ solution = str(counter) في الأساس 36. يعيد "" عند عدم إيجاد حل.
     */
    private fun solveRegPow(nonce: String, bits: Int): String {
        if (nonce.isEmpty()) return ""
        // Clamping bounds the work: a server asking for 20 bits is solved at 18, and one asking
        // for 4 is solved at 8.
        val b = bits.coerceIn(8, 18)
        val shift = 32 - b // بعد الإزاحة >>> تبقى أعلى b بتات فقط ويجب أن تكون صفراً
        val md = MessageDigest.getInstance("SHA-256")
        var counter = 0L
        while (counter < 400_000L) { // سقف أمان؛ عند 14 بت يكفي في المتوسط ~16 ألف محاولة
            // Counter 35 becomes "z" and 36 becomes "10", so each attempt uses a distinct short
            // string.
            val sol = java.lang.Long.toString(counter, 36)
            val dig = md.digest("$nonce:$sol".toByteArray())
            // Builds a big-endian int from the first four digest bytes; masking with 0xFF stops
            // negative bytes from sign-extending into the higher bits.
            val first4 = ((dig[0].toInt() and 0xFF) shl 24) or
                ((dig[1].toInt() and 0xFF) shl 16) or
                ((dig[2].toInt() and 0xFF) shl 8) or
                (dig[3].toInt() and 0xFF)
            // Example: with b = 14 the shift is 18, so only first4 values below 2^18 pass, meaning
            // their top 14 bits are zero.
            if ((first4 ushr shift) == 0) return sol
            counter++
        }
        // At 18 bits about 262,144 tries are expected, which fits under the 400,000 cap, but an
        // unlucky run can still reach it.
        return ""
    }

    private fun performRegistration(email: String, phone: String, pass: String) {
        btnRegister.isEnabled = false
        btnRegister.text = getString(R.string.reg_in_progress)

        // جلب تحدّي PoW من الخادم وحلّه، ثم إرسال طلب التسجيل بالتوكن والحلّ.
        // لو فشل جلب التحدّي أو حلّه نُكمل التسجيل بدونهما.
        Thread {
            // Both stay null unless a challenge is fetched and solved, so the request carries both
            // values or neither.
            var token: String? = null
            var pow: String? = null
            try {
                // execute() blocks until the reply arrives, which, together with the hashing, is
                // why this runs on a separate thread instead of the UI thread.
                val ch = RetrofitClient.getInstance().getRegisterChallenge().execute()
                if (ch.isSuccessful && ch.body() != null) {
                    val b = ch.body()!!
                    if (!b.token.isNullOrEmpty() && !b.nonce.isNullOrEmpty()) {
                        val sol = solveRegPow(b.nonce, b.bits)
                        if (sol.isNotEmpty()) {
                            token = b.token
                            pow = sol
                        }
                    }
                }
            } catch (_: Exception) {
                // بدون تحدّي: نُرسل بدونه
            }

            // Skips the submit if the user left the screen while the challenge was being fetched
            // or solved.
            if (!isFinishing && !isDestroyed) {
                val request = RegisterRequest(
                    email = email,
                    password = pass,
                    phone = if (phone.isEmpty()) null else phone,
                    reg_token = token,
                    reg_pow = pow
                )
                // Switches back to the main thread before enqueueing the submit.
                runOnUiThread { submitRegistrationRequest(email, request) }
            }
        }.start()
    }

    /**
     * Enqueues the submit asynchronously; both callbacks re-enable the button that
     * performRegistration disabled.
     */
    private fun submitRegistrationRequest(email: String, request: RegisterRequest) {
        RetrofitClient.getInstance().registerUser(request).enqueue(object : Callback<RegisterResponse> {
            override fun onResponse(call: Call<RegisterResponse>, response: Response<RegisterResponse>) {
                btnRegister.isEnabled = true
                btnRegister.text = getString(R.string.reg_submit_btn)

                if (response.isSuccessful && response.body() != null) {
                    hideError()
                    Toast.makeText(this@RegisterActivity, response.body()!!.message, Toast.LENGTH_LONG).show()

                    try {
                        val intent = Intent(this@RegisterActivity, VerifyCodeActivity::class.java)
                        // Prefers the address returned by the server and falls back to the one the
                        // user typed.
                        intent.putExtra("EXTRA_EMAIL", response.body()!!.email ?: email)
                        
                        // عند طلب الخادم تحقّق الدخول نمرّر علامة LOGIN_EXISTING
                        if (response.body()!!.requires_login_verify == true) {
                            // requires_login_verify is nullable, and the comparison with true
                            // treats null the same as false.
                            intent.putExtra("LOGIN_EXISTING", true)
                        }
                        startActivity(intent)
                        // Finishing removes this screen, so going back from verification does not
                        // return to the filled-in form.
                        finish()
                    } catch (e: Exception) {
                        showError(getString(R.string.reg_open_verify_err, e.message ?: ""))
                    }
                } else {
                    // The error body is read into a string once, so the same text serves both the
                    // log line and the parser.
                    val errorBodyStr = response.errorBody()?.string() ?: ""
                    Log.e("SELA_DEBUG", "Register error code: ${response.code()} body=$errorBodyStr")
                    // تحليل رسالة الخطأ القادمة من الخادم لعرضها للمستخدم
                    showError(parseServerError(response.code(), errorBodyStr))
                }
            }

            override fun onFailure(call: Call<RegisterResponse>, t: Throwable) {
                btnRegister.isEnabled = true
                btnRegister.text = getString(R.string.reg_submit_btn)
                showError(getString(R.string.common_conn_err_msg, t.message ?: ""))
            }
        })
    }

    /**
     * Turns a JSON error body into text. A string detail is shown as is, and an object detail
     * shows its message field. An array detail joins its msg entries with newlines. Any other
     * detail type, or a body that is not valid JSON, yields the generic message with the HTTP
     * code.
     */
    private fun parseServerError(httpCode: Int, bodyStr: String): String {
        return try {
            val json = JSONObject(bodyStr)
            val detail = json.opt("detail")
            when (detail) {
                is String -> detail
                is JSONObject -> detail.optString("message", getString(R.string.reg_invalid_data))
                is JSONArray -> {
                    val sb = StringBuilder()
                    for (i in 0 until detail.length()) {
                        // An array item that is not an object throws here, and the outer catch
                        // turns that into the code message.
                        val item = detail.getJSONObject(i)
                        // استخراج رسالة الخطأ من json
                        val msg = item.optString("msg", "")
                        if (msg.isNotEmpty()) {
                            if (sb.isNotEmpty()) sb.append("\n")
                            sb.append(msg)
                        }
                    }
                    val result = sb.toString()
                    // Example: [{"msg":"a"},{"msg":"b"}] gives "a\nb"; items without msg are
                    // skipped, and if all are empty the generic text is used.
                    if (result.isEmpty()) getString(R.string.reg_invalid_data) else result
                }
                else -> getString(R.string.common_err_code, httpCode)
            }
        } catch (e: Exception) {
            // Reached for an empty or non-JSON body, such as an HTML error page.
            getString(R.string.common_err_code, httpCode)
        }
    }

    private fun showError(message: String) {
        tvError.text = message
        tvError.visibility = View.VISIBLE
    }

    private fun hideError() {
        tvError.text = ""
        tvError.visibility = View.GONE
    }
}
