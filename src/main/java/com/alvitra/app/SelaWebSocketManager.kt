/*
 * Keeps one OkHttp WebSocket per user id, opens it with the active language, and passes parsed
 * server events to registered listeners on the main thread. connect and disconnect set the shared
 * state: the user id, the stay-connected flag, the socket reference and the retry counter. The
 * socket callbacks then drive handleDisconnect, which schedules openSocket again on the main
 * handler with a growing delay. The send helpers build small JSON frames and write them to the
 * current socket if there is one.
 */
package com.alvitra.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit

/**
 * Single persistent WebSocket connection for the logged-in user.
 *
 * - Connect: wss://domain/ws/user/:user_id?lang=en, with the language also sent as X-App-Lang header
 * - Client sends {type:"typing", to_user_id, conversation_id, active}
 * - Client sends {type:"recording", to_user_id, conversation_id, active}
 * - Client sends {type:"mark_read", conversation_id}
 * - Server sends {event:"...", ...}; every event except "pong" is passed to the listeners on the main thread.
 */
object SelaWebSocketManager {

    interface EventListener {
        fun onWebSocketEvent(event: String, data: JSONObject)
    }

    /**
     * Only the first init call stores a context; openSocket falls back to LocaleHelper.appContext
     * when it is still null.
     */
    @Volatile private var appContext: Context? = null
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A copy-on-write set lets listeners add or remove themselves during dispatch, and ignores
     * duplicate registrations.
     */
    internal val listeners = CopyOnWriteArraySet<EventListener>()

    fun init(context: Context) {
        if (appContext == null) appContext = context.applicationContext
    }

    fun addListener(listener: EventListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: EventListener) {
        listeners.remove(listener)
    }

    /**
     * A read timeout of 0 keeps an idle socket open, while the 25-second ping detects dead links.
     */
    private val wsClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .pingInterval(25, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
    }

    private var webSocket: WebSocket? = null
    private var connectedUserId: Int = -1
    private var shouldStayConnected: Boolean = false
    @Volatile private var isSocketOpen: Boolean = false
    private var isConnecting: Boolean = false
    private var reconnectAttempt: Int = 0
    /**
     * Runs on the main thread and checks the flags again, because disconnect may have run after it
     * was posted.
     */
    private val reconnectRunnable = Runnable {
        if (shouldStayConnected && connectedUserId != -1) {
            openSocket()
        }
    }

    @Synchronized
    fun connect(userId: Int) {
        if (userId <= 0) return
        // A repeat call for the same user while a socket exists or is opening does nothing; a
        // different user replaces the socket.
        if (connectedUserId == userId && (webSocket != null || isConnecting) && shouldStayConnected) return

        connectedUserId = userId
        shouldStayConnected = true
        reconnectAttempt = 0
        mainHandler.removeCallbacks(reconnectRunnable)
        openSocket()
    }

    @Synchronized
    fun disconnect() {
        shouldStayConnected = false
        connectedUserId = -1
        val wasOpen = isSocketOpen
        isSocketOpen = false
        isConnecting = false
        // Listeners get ws_close only if ws_open was reported for this socket.
        if (wasOpen) mainHandler.post { listeners.forEach { it.onWebSocketEvent("ws_close", JSONObject()) } }
        mainHandler.removeCallbacks(reconnectRunnable)
        isSocketOpen = false
        // Because the flag is already false, the later onClosed callback cannot schedule a
        // reconnect.
        webSocket?.close(1000, "User logout")
        webSocket = null
    }

    @Synchronized
    private fun openSocket() {
        val uid = connectedUserId
        if (!shouldStayConnected || uid <= 0) return
        // The old socket is cancelled and dropped, so handleDisconnect ignores its late callbacks.
        webSocket?.cancel()
        webSocket = null
        isConnecting = true

        val ctx = appContext ?: LocaleHelper.appContext
        val lang = if (ctx != null) LocaleHelper.getActiveLang(ctx) else "ar"
        val request = Request.Builder()
            .url("${System.getProperty("sela.server")?.replaceFirst("http", "ws") ?: "wss://chat-server.example"}/ws/user/$uid?lang=$lang")
            .addHeader("X-App-Lang", lang)
            .build()

        webSocket = wsClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                isConnecting = false
                isSocketOpen = true
                reconnectAttempt = 0
                mainHandler.post { listeners.forEach { it.onWebSocketEvent("ws_open", JSONObject()) } }
            }

            override fun onMessage(ws: WebSocket, text: String) {
                try {
                    val json = JSONObject(text)
                    val evt = json.optString("event")
                    // Frames without an event name and pong replies are dropped, and text that is
                    // not valid JSON is swallowed by the catch.
                    if (evt.isNotEmpty() && evt != "pong") {
                        // OkHttp calls this listener on its own thread, so dispatch is moved to
                        // the main thread.
                        mainHandler.post {
                            listeners.forEach { it.onWebSocketEvent(evt, json) }
                        }
                    }
                } catch (_: Exception) {}
            }

            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                // Answers the server's close handshake; onClosed follows and runs
                // handleDisconnect.
                ws.close(1000, null)
            }
            override fun onClosed(ws: WebSocket, code: Int, reason: String) { handleDisconnect(ws) }
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) { handleDisconnect(ws) }
        })
    }

    @Synchronized
    private fun handleDisconnect(ws: WebSocket) {
        // A socket that was already replaced must not schedule a reconnect that cancels its successor
        if (webSocket != ws) return
        webSocket = null
        isConnecting = false
        val wasOpen = isSocketOpen
        isSocketOpen = false
        if (wasOpen) mainHandler.post { listeners.forEach { it.onWebSocketEvent("ws_close", JSONObject()) } }
        if (shouldStayConnected && connectedUserId > 0) {
            // The delay is 2 s, then 4, 6 and 8 s, and 10 s from the fifth try on; onOpen and
            // connect reset the count to 0.
            val delayMs = minOf(10_000L, (reconnectAttempt + 1) * 2_000L)
            reconnectAttempt += 1
            // Removing the pending runnable first keeps only one reconnect queued.
            mainHandler.removeCallbacks(reconnectRunnable)
            mainHandler.postDelayed(reconnectRunnable, delayMs)
        }
    }

    fun isConnected(): Boolean = isSocketOpen && webSocket != null

    /**
     * Returns false when there is no socket, or when OkHttp refuses the frame.
     */
    fun sendJson(json: JSONObject): Boolean =
        webSocket?.send(json.toString()) ?: false

    fun sendTyping(toUserId: Int, convId: Int, active: Boolean) {
        val json = JSONObject().apply {
            put("type", "typing")
            put("to_user_id", toUserId)
            put("conversation_id", convId)
            put("active", active)
        }
        // Typing state is sent fire-and-forget, and the send result is discarded.
        sendJson(json)
    }
    fun sendRecording(toUserId: Int, convId: Int, active: Boolean) {
        val json = JSONObject().apply {
            put("type", "recording")
            put("to_user_id", toUserId)
            put("conversation_id", convId)
            put("active", active)
        }
        sendJson(json)
    }

    fun sendMarkRead(convId: Int) {
        val json = JSONObject().apply {
            put("type", "mark_read")
            put("conversation_id", convId)
        }
        // The server is told which conversation was read, and nothing is retried if the send
        // fails.
        sendJson(json)
    }
}
