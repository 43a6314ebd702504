package com.alvitra.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.work.impl.WorkManagerImpl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The stand-in server (stubs/server.py), started once per test JVM on a free port of 127.0.0.1. The app finds it
 * through the sela.server setting, which must be set before RetrofitClient is first used.
 */
object TestServer {
    val url: String get() = System.getProperty("sela.server") ?: start()

    @Synchronized
    private fun start(): String {
        System.getProperty("sela.server")?.let { return it }
        val outbox = File.createTempFile("outbox", ".jsonl")
        val p = ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--outbox", outbox.path)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val line = p.inputStream.bufferedReader().readLine() ?: error("stand-in server did not start")
        val base = "http://127.0.0.1:" + line.removePrefix("PORT ").trim()
        System.setProperty("sela.server", base)
        return base
    }

    /** A plain HTTP call to the server, outside the app: a test's own setup or a look at the server's state. */
    fun call(method: String, path: String, body: String? = null, token: String? = null): Pair<Int, String> {
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("X-Session-Token", it) }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = c.responseCode
        val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText() ?: ""
        return code to text
    }

    fun json(method: String, path: String, body: String? = null, token: String? = null) = JSONObject(call(method, path, body, token).second)

    /**
     * Signs a user of the server in the way the app keeps a session (GoogleAuthHelper.persistUserSession), for tests
     * whose job starts after sign-in. Returns the session token.
     */
    fun signIn(email: String, password: String): LoginResponse {
        val (code, body) = call("POST", "/api/login", com.google.gson.Gson().toJson(LoginRequest(email, password, "test")))
        check(code == 200) { "login $email: $code $body" }
        val r = com.google.gson.Gson().fromJson(body, LoginResponse::class.java)
        GoogleAuthHelper.persistUserSession(appContext, r.user, r.session_token)
        return r
    }

    /** The last verification code the server "mailed" to this address. */
    fun outboxCode(email: String): String = json("GET", "/_test/outbox?email=$email").getString("code")
}

/**
 * A test's start as at a process start: the server back at its seed, and the app's singletons (which outlive a test's
 * Application inside one Robolectric sandbox) pointed at this test's Application.
 */
fun startFresh() {
    TestServer.url
    TestServer.call("POST", "/_test/reset")
    for (o in listOf(RetrofitClient, SelaWebSocketManager)) {
        o.javaClass.getDeclaredField("appContext").apply { isAccessible = true }.set(null, appContext)
    }
}

/**
 * Lets the app's requests still in flight answer before a test ends, while its screens are alive: their callbacks run on
 * the main looper, and one arriving in the next test would find a destroyed screen.
 */
fun settleCalls() {
    val client = RetrofitClient.javaClass.getDeclaredField("okHttpClient\$delegate").apply { isAccessible = true }
        .get(null).let { (it as Lazy<*>).value as OkHttpClient }
    waitUntil(what = "calls in flight") { client.dispatcher.runningCallsCount() + client.dispatcher.queuedCallsCount() == 0 }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Retrofit callbacks and WebSocket events arrive on the paused main looper: idle it until the condition holds. */
fun waitUntil(timeoutMs: Long = 15000, what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

val appContext: Context get() = RuntimeEnvironment.getApplication()

/** The next activity the app started of this class (others started meanwhile are skipped). */
fun nextStarted(cls: Class<*>): Intent {
    var found: Intent? = null
    waitUntil(what = "start of ${cls.simpleName}") {
        while (found == null) found = (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break)
            .takeIf { it.component?.className == cls.name }
        found != null
    }
    return found!!
}

fun View.allViews(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allViews() } } ?: emptyList())

val HomeActivity.rv: RecyclerView get() = findViewById(R.id.recyclerPosts)

/** Lays the list out on a tall screen around row pos and returns that row. */
fun RecyclerView.holder(pos: Int): RecyclerView.ViewHolder {
    shadowOf(Looper.getMainLooper()).idle()
    scrollToPosition(pos)
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 2400)
    return findViewHolderForAdapterPosition(pos)!!
}

fun HomeActivity.row(postId: Int) =
    rv.holder(adapter.itemCount - posts.size + posts.indexOfFirst { it.id == postId }) as PostsAdapter.PostViewHolder

/**
 * Robolectric creates no manifest <provider>: run androidx.startup's InitializationProvider as the host would, so that
 * WorkManager.getInstance works. Its singletons live in statics that outlast a test: clear them first.
 */
object AndroidxStartup {
    fun runInitializationProvider() {
        reset()
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    fun reset() {
        clearStatic(AppInitializer::class.java, "sInstance")
        clearStatic(WorkManagerImpl::class.java, "sDefaultInstance")
        WorkManagerImpl.setDelegate(null)
    }

    private fun clearStatic(c: Class<*>, field: String) = c.getDeclaredField(field).run { isAccessible = true; set(null, null) }
}

/**
 * The other signed-in user's device: its own socket on the stand-in server, keeping every event pushed to it.
 * The server answers a ping only once the socket is registered, so pushes after the constructor reach it.
 */
class PeerSocket(val userId: Int) {
    val events = CopyOnWriteArrayList<JSONObject>()
    private val ws: WebSocket = OkHttpClient().newWebSocket(
        Request.Builder().url(TestServer.url.replaceFirst("http", "ws") + "/ws/user/$userId").build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { events += JSONObject(text) }
        })

    init { send("ping"); await("pong") }

    fun send(type: String, vararg fields: Pair<String, Any>) = ws.send(JSONObject(mapOf("type" to type, *fields)).toString())

    fun await(event: String, cond: (JSONObject) -> Boolean = { true }): JSONObject {
        waitUntil(what = "$event at user $userId") { events.any { it.optString("event") == event && cond(it) } }
        return events.first { it.optString("event") == event && cond(it) }
    }

    fun close() = ws.close(1000, null)
}
