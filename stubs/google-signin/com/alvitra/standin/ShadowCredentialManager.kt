// Stand-in for Google's sign-in service on the device, which is not rebuilt here: a Robolectric shadow of the
// platform's android.credentials.CredentialManager (what androidx.credentials asks on SDK 34+), registered for every
// test run in src/test/resources/robolectric.properties and compiled with the tests.
// It answers a request carrying Google's ID-token option with a Google ID-token credential: an unsigned JWT whose
// aud is the server client id the request named, with the email and name of the account set by the JVM property
// google.account ("Name <email>" or just "email"). With no account set it answers the platform's "no credential".
package com.alvitra.standin

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Base64
import java.util.concurrent.Executor

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
    ) {
        val option = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        val account = System.getProperty(ACCOUNT_PROPERTY)?.trim().orEmpty()
        if (option == null || account.isEmpty()) {
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available")) }
            return
        }
        val data = option.credentialRetrievalData
        // Both Google options share the type: the "Sign in with Google" one, else the plain ID-token one.
        val clientId = runCatching { GetSignInWithGoogleOption.createFrom(data).serverClientId }
            .getOrElse { GetGoogleIdOption.createFrom(data).serverClientId }
        val named = Regex("(.*)<(.+)>").matchEntire(account)
        val email = named?.groupValues?.get(2)?.trim() ?: account
        val name = named?.groupValues?.get(1)?.trim()?.ifEmpty { null } ?: email.substringBefore('@')
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId).put("email", email)
            .put("email_verified", true).put("name", name).put("iat", now).put("exp", now + 3600)
        val token = b64("""{"alg":"none","typ":"JWT"}""") + "." + b64(claims.toString()) + "."
        val credential = GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).setDisplayName(name).build()
        executor.execute { callback.onResult(GetCredentialResponse(Credential(credential.type, credential.data))) }
    }

    private fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())

    companion object {
        const val ACCOUNT_PROPERTY = "google.account"
    }
}
