package com.alvitra.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.lifecycleScope
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shared Google Sign-In logic: account selection, backend token exchange and session persistence.
 */
object GoogleAuthHelper {
    /**
     * Fallback client id, used until updateConfig supplies a non-blank id. activeClientId also
     * falls back to it when webClientId has been set to a blank string.
     */
    private const val DEFAULT_WEB_CLIENT_ID =
        "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"

    /**
     * Volatile, so a value written by updateConfig on one thread is seen by a sign-in started on
     * another. The property is public, so callers can also assign it directly.
     */
    @Volatile
    var webClientId: String = DEFAULT_WEB_CLIENT_ID

    /**
     * Only a present, non-blank google_client_id replaces the current id, and it is stored
     * trimmed. A null config or a blank id keeps the previous value: "  abc  " becomes "abc",
     * while "   " is ignored.
     */
    fun updateConfig(cfg: PublicConfigResponse?) {
        val cid = cfg?.google_client_id?.trim()?.takeIf { it.isNotEmpty() }
        if (cid != null) webClientId = cid
    }

    /**
     * Read each time a sign-in starts, so a config update applied before the flow launches takes
     * effect. A blank webClientId yields the default id.
     */
    val activeClientId: String
        get() = webClientId.trim().ifEmpty { DEFAULT_WEB_CLIENT_ID }

    /**
     * Launch Google account picker / sign-in flow.
     * [button] is optional — when null, buttons are not disabled during the flow.
     */
    fun signInWithGoogle(
        activity: AppCompatActivity,
        button: MaterialButton? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // Returns before touching the button, so a finishing or destroyed activity is never left
        // with a disabled button showing the loading text.
        if (activity.isFinishing || activity.isDestroyed) return

        // The original label is captured before it is overwritten, so restoreBtn can put it back
        // on both the success path and every failure path.
        val origText = button?.text
        button?.isEnabled = false
        button?.text = activity.getString(R.string.auth_google_loading)

        // The coroutine is bound to the activity lifecycle and is cancelled if the activity is
        // destroyed while the account picker is open.
        activity.lifecycleScope.launch {
            try {
                val credentialManager = CredentialManager.create(activity)
                val googleIdOption = GetSignInWithGoogleOption.Builder(activeClientId).build()
                val request = GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build()

                // Suspends until the user picks an account or the request fails. Failures arrive
                // as the exceptions caught below, not as a result value.
                val result = credentialManager.getCredential(activity, request)
                val credential = result.credential

                // Only a custom credential of the Google ID token type is accepted. Any other
                // credential kind is reported as a generic failure.
                if (credential is CustomCredential &&
                    credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                    val idToken = googleIdTokenCredential.idToken
                    // A blank token counts as a failure here and is never sent to the backend.
                    if (idToken.isBlank()) {
                        reportError(button, origText, onError, activity, activity.getString(R.string.auth_google_failed))
                        return@launch
                    }
                    // Button restore and error reporting are passed in as closures. This lets the
                    // Retrofit callback undo the loading state without knowing about the button or
                    // onError.
                    exchangeTokenWithBackend(
                        activity = activity,
                        idToken = idToken,
                        restoreBtn = { restoreBtn(button, origText) },
                        reportError = { msg -> reportError(button, origText, onError, activity, msg) }
                    )
                } else {
                    reportError(
                        button, origText, onError, activity,
                        activity.getString(R.string.auth_google_failed)
                    )
                }
            } catch (e: GetCredentialCancellationException) {
                // A cancellation restores the button and shows only a short toast. It does not go
                // through onError, so callers are not told about a user cancel.
                restoreBtn(button, origText)
                Toast.makeText(activity, activity.getString(R.string.auth_google_cancelled), Toast.LENGTH_SHORT).show()
            } catch (e: NoCredentialException) {
                reportError(
                    button, origText, onError, activity,
                    activity.getString(R.string.auth_google_no_account)
                )
            } catch (e: GetCredentialUnsupportedException) {
                reportError(
                    button, origText, onError, activity,
                    activity.getString(R.string.auth_google_unavailable)
                )
            } catch (e: GetCredentialProviderConfigurationException) {
                reportError(
                    button, origText, onError, activity,
                    activity.getString(R.string.auth_google_unavailable)
                )
            } catch (e: GoogleIdTokenParsingException) {
                Log.e("SELA_GOOGLE_AUTH", "Token parse error", e)
                reportError(
                    button, origText, onError, activity,
                    activity.getString(R.string.auth_google_failed)
                )
            } catch (e: GetCredentialException) {
                // The specific GetCredentialException subclasses are caught above, so this branch
                // only sees other subtypes. It maps them to a message by matching words in the
                // lowercased exception message.
                Log.e("SELA_GOOGLE_AUTH", "Credential error: ${e.type} - ${e.message}")
                val msg = e.message?.lowercase().orEmpty()
                val friendly = when {
                    // A message containing "cancel" is treated like an explicit cancellation. It
                    // returns before reportError, so no error reaches onError.
                    msg.contains("cancel") -> {
                        restoreBtn(button, origText)
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.auth_google_cancelled),
                            Toast.LENGTH_SHORT
                        ).show()
                        return@launch
                    }
                    msg.contains("no credentials") || msg.contains("no account") ->
                        activity.getString(R.string.auth_google_no_account)
                    msg.contains("play services") || msg.contains("provider") || msg.contains("unavailable") ->
                        activity.getString(R.string.auth_google_unavailable)
                    else -> activity.getString(R.string.auth_google_failed)
                }
                reportError(button, origText, onError, activity, friendly)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // This catch-all sees any remaining non-cancellation exception and still restores
                // the button through reportError.
                Log.e("SELA_GOOGLE_AUTH", "Unexpected Google sign-in error", e)
                reportError(
                    button, origText, onError, activity,
                    activity.getString(R.string.auth_google_failed)
                )
            }
        }
    }

    /**
     * The text is restored only when a label was captured. With a null button, both steps do
     * nothing.
     */
    private fun restoreBtn(button: MaterialButton?, origText: CharSequence?) {
        button?.isEnabled = true
        if (origText != null) button?.text = origText
    }

    private fun reportError(
        button: MaterialButton?,
        origText: CharSequence?,
        onError: ((String) -> Unit)?,
        activity: AppCompatActivity,
        msg: String
    ) {
        // The button is always restored before the error is reported. When onError is given, it
        // replaces the long toast rather than adding to it.
        restoreBtn(button, origText)
        if (onError != null) onError(msg)
        else Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
    }

    private fun exchangeTokenWithBackend(
        activity: Activity,
        idToken: String,
        restoreBtn: () -> Unit,
        reportError: (String) -> Unit
    ) {
        // Trimmed so that an empty manufacturer or model does not leave a stray space. For
        // example, "Acme X1" stays as is, and "Acme " becomes "Acme".
        val devName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        val req = GoogleAuthRequest(
            id_token = idToken,
            device_name = devName,
            device_type = "android"
        )

        // enqueue runs the request off the main thread. On Android, Retrofit delivers these
        // callbacks on the main thread, so they can show toasts and start activities.
        RetrofitClient.getInstance().googleAuth(req).enqueue(object : Callback<GoogleAuthResponse> {
            override fun onResponse(call: Call<GoogleAuthResponse>, response: Response<GoogleAuthResponse>) {
                // The activity may have finished while the request was in flight. In that case the
                // callback does nothing, not even restoring the button.
                if (activity.isFinishing || activity.isDestroyed) return

                // A non-2xx status and a successful response with no body are both handled as
                // failures.
                if (!response.isSuccessful || response.body() == null) {
                    // Reading the error body can throw. Any failure becomes an empty string, which
                    // leads to the generic message.
                    val errBody = try {
                        response.errorBody()?.string().orEmpty()
                    } catch (_: Exception) {
                        ""
                    }
                    val backendMsg = extractDetail(errBody)
                    // For example, the body {"detail":"Token expired"} shows "Token expired",
                    // while an empty or unparseable body shows auth_google_failed.
                    val msg = backendMsg.ifBlank {
                        activity.getString(R.string.auth_google_failed)
                    }
                    reportError(msg)
                    return
                }

                // The body is known to be non-null because of the check above.
                val data = response.body()!!
                val user = data.user

                // An is_active value of exactly 0 stops the flow: no session is saved and the user
                // stays on the current screen.
                if (user.is_active == 0) {
                    reportError(activity.getString(R.string.auth_account_suspended))
                    return
                }

                // The session is saved and guest state is cleared before the locale sync and
                // navigation, so the stored session exists before HomeActivity is started.
                persistUserSession(activity, user, data.session_token)
                GuestAuthHelper.clearGuestRuntime()
                LocaleHelper.syncFromUser(activity, user.preferred_lang)

                // Re-wrap context after locale sync so toasts/strings use the correct language
                val lctx = LocaleHelper.localizedContext(activity)
                // New users are greeted by username. Returning users are greeted by display name,
                // falling back to username when display_name is null.
                val welcome = if (data.is_new_user) {
                    lctx.getString(R.string.auth_google_new_welcome, user.username)
                } else {
                    lctx.getString(
                        R.string.auth_welcome_user,
                        user.display_name ?: user.username
                    )
                }

                Toast.makeText(lctx, welcome, Toast.LENGTH_LONG).show()
                restoreBtn()

                val intent = Intent(activity, HomeActivity::class.java)
                // NEW_TASK together with CLEAR_TASK clears the existing task, so Back from the
                // home screen does not return to the sign-in screens. finish() also ends the
                // calling activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                activity.startActivity(intent)
                activity.finish()
            }

            override fun onFailure(call: Call<GoogleAuthResponse>, t: Throwable) {
                // Reached when no HTTP response was obtained or it could not be converted. The
                // message includes t.message, or nothing when that is null.
                if (activity.isFinishing || activity.isDestroyed) return
                reportError(
                    activity.getString(R.string.auth_server_fail, t.message ?: "")
                )
            }
        })
    }

    /**
     * Public and takes a plain Context, so it can be called outside this flow. All keys are
     * written through one editor, and apply() saves them asynchronously. A null email, phone or
     * token is stored as an empty string. A null profile image URL passed to putString removes
     * that key.
     */
    fun persistUserSession(context: Context, user: UserInfo, sessionToken: String?) {
        val p = context.getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
        p.edit()
            .putBoolean("IS_LOGGED_IN", true)
            .putInt("USER_ID", user.id)
            .putString("USERNAME", user.username)
            .putString("DISPLAY_NAME", user.display_name ?: user.username)
            .putString("EMAIL", user.email ?: "")
            .putString("PHONE", user.phone ?: "")
            .putString("PROFILE_IMAGE_URL", user.profile_image_url)
            .putString("SESSION_TOKEN", sessionToken ?: "")
            .putBoolean("HAS_PASSWORD", user.has_password)
            .putBoolean("HAS_GOOGLE", user.has_google)
            .apply()
    }

    /**
     * Extracts the error text from a JSON body. It uses detail when that is a string,
     * detail.message when detail is an object, and otherwise the top-level message. For example,
     * {"detail":{"message":"Bad token"}} gives "Bad token", and a non-JSON body gives "".
     */
    fun extractDetail(bodyStr: String): String {
        if (bodyStr.isBlank()) return ""
        return try {
            val json = org.json.JSONObject(bodyStr)
            val d = json.opt("detail")
            when (d) {
                is String -> d.trim()
                is org.json.JSONObject -> d.optString("message", "").trim()
                else -> json.optString("message", "").trim()
            }
        } catch (_: Exception) {
            ""
        }
    }
}
