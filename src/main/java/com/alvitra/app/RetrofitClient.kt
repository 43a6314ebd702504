/*
 * Builds one shared Retrofit ApiService on top of an OkHttp client that adds the saved session
 * token and the active interface language to every request. init should run with a Context before
 * the first request. Without it, requests go out with no token and with language "ar", and a
 * revoked session is not handled. Both the client and the service are lazy, so the first
 * getInstance call builds them and every later call reuses them. When a response is a 401 that
 * reports SESSION_REVOKED, the interceptor logs the user out on the main thread and reopens
 * MainActivity on the auth screen.
 */
package com.alvitra.app

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    private const val BASE_URL = "https://backend.example/"

    // يُخزَّن مرة واحدة عند أول استدعاء لـ init() ويبقى طوال عمر العملية
    // يُستخدم داخل الـ interceptor لقراءة الـ session token
    @Volatile
    private var appContext: Context? = null

    /**
     * يحفظ سياق التطبيق ليستخدمه الـ interceptor في كل طلب شبكة.
     */
    fun init(context: Context) {
        // Only the first call stores anything. Keeping the application context rather than the
        // passed one stops this process-long object from holding on to an Activity.
        if (appContext == null) appContext = context.applicationContext
    }

    private val okHttpClient: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(60,  TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)

        // Interceptor يُضيف session-token تلقائياً لكل طلب
        // يتجاوز الأخطاء إذا لم يكن الـ context متاحاً بعد
        builder.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                // The volatile field is read once into a local, so the whole request uses the same
                // context even if init runs at the same moment.
                val ctx = appContext
                val newRequest = chain.request().newBuilder()
                // قراءة التوكن بصمت — لا يُوقف الطلب لو فشلت
                val token = ctx
                    ?.getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
                    ?.getString("SESSION_TOKEN", null)
                // If the token is missing or empty, the header is left out and the request still
                // goes ahead.
                if (!token.isNullOrEmpty()) {
                    newRequest.addHeader("X-Session-Token", token)
                }
                // The device's ANDROID_ID, which the server keeps with the session (Settings marks "this device" by it).
                ctx?.let { android.provider.Settings.Secure.getString(it.contentResolver, android.provider.Settings.Secure.ANDROID_ID) }
                    ?.let { newRequest.addHeader("X-Device-Id", it) }
                // إرسال لغة الواجهة الفعّالة إلى الخادم
                newRequest.addHeader(
                    "X-App-Lang",
                    if (ctx != null) LocaleHelper.getActiveLang(ctx) else "ar"
                )

                val response = chain.proceed(newRequest.build())
                // Revocation handling needs a context for prefs, the toast and the activity
                // launch, so it is skipped when init has not run.
                if (response.code == 401 && ctx != null) {
                    try {
                        // peekBody copies up to 4096 bytes without consuming the body, so the
                        // caller can still read the full response returned below.
                        val peek = response.peekBody(4096).string()
                        if (peek.contains("SESSION_REVOKED")) {
                            // Interceptors run on OkHttp threads, while the Toast and the activity
                            // start must happen on the main thread.
                            Handler(Looper.getMainLooper()).post {
                                val prefs = ctx.getSharedPreferences(
                                    "SelaPrefs", Context.MODE_PRIVATE
                                )
                                // The first logout clears this flag. Several concurrent requests
                                // that all get a revoked 401 therefore trigger only one logout.
                                if (prefs.getBoolean("IS_LOGGED_IN", false)) {
                                    SelaWebSocketManager.disconnect()
                                    NotificationHelper.cancelBackgroundChecks(ctx)
                                    prefs.edit().clear().apply()
                                    LocaleHelper.onLogoutReset(ctx)
                                    val lctx = LocaleHelper.localizedContext(ctx)
                                    Toast.makeText(lctx,
                                        lctx.getString(R.string.common_session_revoked),
                                        Toast.LENGTH_LONG).show()
                                    val intent = Intent(ctx, MainActivity::class.java).apply {
                                        putExtra("EXTRA_FORCE_AUTH_SCREEN", true)
                                        // NEW_TASK is required when starting an activity from a
                                        // non-Activity context, and CLEAR_TASK drops the existing
                                        // back stack.
                                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    }
                                    ctx.startActivity(intent)
                                }
                            }
                        }
                    } catch (_: Exception) {
                        // لا نُعطّل الطلب الأصلي لأي سبب
                    }
                }
                // The original response is always returned unchanged, whether or not a logout was
                // posted.
                return response
            }
        })

        builder.build()
    }

    // يُبنى عند أول استدعاء فعلي
    @get:JvmName("instance") val instance: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("sela.server") ?: BASE_URL)
            .client(okHttpClient)
            // Callbacks on the main thread, as Retrofit does by itself only when it detects a Dalvik VM.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    fun getInstance(): ApiService = instance
}
