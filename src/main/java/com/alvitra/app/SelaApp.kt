/*
 * Sets up app-wide helpers at process start, reconnects the WebSocket for a stored user, and
 * tracks which activity is in the foreground. Lifecycle callbacks keep a started-activity count,
 * which drives the shared isAppInForeground flag, and a weak reference to the resumed activity. As
 * a WebSocket listener it plays in-app sounds and opens VoiceCallActivity for call offers, but
 * only while in the foreground. SelaCallService reads the same flag and handles offers otherwise,
 * so each offer is acted on by one side.
 */
package com.alvitra.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.lang.ref.WeakReference
import java.util.Locale
import org.json.JSONObject

class SelaApp : Application(), SelaWebSocketManager.EventListener {

    /**
     * Counts activities between onStart and onStop; the app counts as foreground while this is
     * above zero.
     */
    private var startedCount = 0
    // Weak ref to the current foreground activity, used to start
    // VoiceCallActivity with a normal startActivity() call.
    private var currentActivityRef: WeakReference<Activity>? = null

    override fun onCreate() {
        super.onCreate()
        // Locale-Helper früh initialisieren, damit jede Activity/Receiver
        // der App die aktuelle Sprache kennt
        LocaleHelper.appContext = applicationContext
        RetrofitClient.init(applicationContext)
        SelaWebSocketManager.init(applicationContext)

        LocaleHelper.onLogoutReset(applicationContext)

        // Per-User-Locale auch als Default-Locale setzen, für Resource-Konsumenten
        // außerhalb von attachBaseContext.
        if (LocaleHelper.isLoggedInUser(applicationContext)) {
            Locale.setDefault(LocaleHelper.localeFor(LocaleHelper.getActiveLang(applicationContext)))
        }

        SelaWebSocketManager.addListener(this)

        val prefs = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
        val uid = prefs.getInt("USER_ID", -1)
        // A missing USER_ID reads as -1, so the socket is only opened when a positive id was
        // saved, and the listener is already registered when connect runs.
        if (uid > 0) SelaWebSocketManager.connect(uid)

        // Track foreground state + current activity
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // During a switch the next activity starts before the previous one stops, so the count
            // goes 1 → 2 → 1 and the flag stays true; the stop side is clamped so the count never
            // drops below zero.
            override fun onActivityStarted(activity: Activity) { startedCount++; isAppInForeground = startedCount > 0 }
            override fun onActivityStopped(activity: Activity) { startedCount = maxOf(0, startedCount - 1); isAppInForeground = startedCount > 0 }
            override fun onActivityResumed(activity: Activity) {
                currentActivityRef = WeakReference(activity); activeActivityRef = currentActivityRef
                // An update install that waited for the "install unknown apps" permission goes on.
                UpdateManager.onActivityResumed(activity)
            }
            override fun onActivityPaused(activity: Activity) {
                // Cleared only if the paused activity is the one stored, so a pause for an older
                // activity cannot wipe the reference to a newer resumed one.
                if (currentActivityRef?.get() === activity) { currentActivityRef = null; activeActivityRef = null }
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    override fun onWebSocketEvent(event: String, data: JSONObject) {
        when {
            // In-App Notification Sound — Platform-Toggles respektieren
            isAppInForeground && event == "new_notification" -> {
                // Prefers notif_type, falls back to type, then to an empty string.
                val nType = data.optString("notif_type", data.optString("type", ""))
                // Im AdminMessages-Screen kein Sound (Chat schon offen)
                if (nType == "admin_message" && AdminMessagesActivity.isScreenOpen) return
                // im Notifications-Screen kein Notifikations-Sound
                if (!NotificationHelper.isNotificationsScreenOpen &&
                    NotificationPrefsHelper.shouldPlayInAppSound(this, nType)) {
                    NotificationPrefsHelper.playNotificationSound(this)
                }
            }
            isAppInForeground && event == "admin_chat_message" -> {
                if (!AdminMessagesActivity.isScreenOpen &&
                    NotificationPrefsHelper.shouldPlayInAppSound(this, "admin_message")) {
                    NotificationPrefsHelper.playNotificationSound(this)
                }
            }
            isAppInForeground && event == "new_message" -> {
                // im offenen Chat keinen Sound
                val convId = data.optInt("conversation_id", -1)
                // A missing or non-positive conversation id always plays. Otherwise it plays only
                // when the id differs from the open chat: with 42 active, an incoming 42 stays
                // silent and 17 plays.
                if ((convId <= 0 || convId != NotificationHelper.activeConversationId) &&
                    NotificationPrefsHelper.shouldPlayInAppSound(this, "message")) {
                    NotificationPrefsHelper.playNotificationSound(this)
                }
            }
            event == "call_offer" && isAppInForeground -> {
                // VoiceCallActivity nur bei Foreground starten.
                // Im Background zeigt SelaCallService.onWebSocketEvent eine
                // Incoming-Call-Notification mit FullScreenIntent.
                val fromId = data.optInt("from_user_id", -1)
                val sdp = data.optString("sdp", "")
                // Needs a positive caller id or exactly -100, plus a non-empty SDP; anything else
                // is dropped silently.
                if ((fromId <= 0 && fromId != -100) || sdp.isEmpty()) return
                // While a call is running, the caller gets a call_busy reply and no second call
                // screen is opened.
                if (VoiceCallActivity.isCallActive) {
                    val busy = JSONObject().apply {
                        put("type", "call_busy")
                        put("to_user_id", fromId)
                    }
                    SelaWebSocketManager.sendJson(busy)
                    return
                }
                val intent = Intent(this, VoiceCallActivity::class.java).apply {
                    putExtra("IS_INCOMING", true)
                    putExtra("IS_VIDEO", data.optString("call_type", "audio") == "video")
                    putExtra("PEER_ID", fromId)
                    putExtra("PEER_NAME", data.optString("from_name", LocaleHelper.localizedContext(this@SelaApp).getString(R.string.common_default_user)))
                    putExtra("PEER_AVATAR", data.optString("from_avatar", ""))
                    putExtra("CONV_ID", data.optInt("conversation_id", -1))
                    putExtra("OFFER_SDP", sdp)
                    // NEW_TASK is required when starting from the application context. SINGLE_TOP
                    // delivers the intent to a VoiceCallActivity already on top via onNewIntent
                    // instead of stacking another.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                // Ohne verfügbare Activity über den Application-Context starten.
                val act = currentActivityRef?.get()
                if (act != null && !act.isFinishing) {
                    act.startActivity(intent)
                } else {
                    startActivity(intent)
                }
            }
        }
    }

    companion object {
        @Volatile
        var isAppInForeground: Boolean = false

        // current foreground activity for direct startActivity() call
        @Volatile private var activeActivityRef: WeakReference<Activity>? = null

        /**
         * Returns null when no activity is resumed or the referenced one has been collected.
         */
        fun currentActivity(): Activity? = activeActivityRef?.get()
    }
}
