/*
 * Runs a foreground service that keeps the WebSocket connected for a logged-in user and, while the
 * app is not in the foreground, turns call offers into a full-screen incoming-call notification.
 * start() and onStartCommand both require a positive USER_ID in SelaPrefs; onStartCommand posts
 * the silent ongoing notification, promotes the service and connects. Channels are created and the
 * listener registered in onCreate, before any event can arrive, and the listener is removed in
 * onDestroy. End and reject events cancel the call notification by its fixed id.
 */
package com.alvitra.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

class SelaCallService : Service(), SelaWebSocketManager.EventListener {

    companion object {
        private const val NOTIF_SERVICE_ID = 7001
        private const val NOTIF_CALL_ID = 7002
        private const val CH_SERVICE = "sela_bg_connection"
        private const val CH_CALL = "sela_incoming_call"

        fun start(context: Context) {
            val prefs = context.getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
            // Skipped when no positive user id is stored.
            if (prefs.getInt("USER_ID", -1) <= 0) return
            val intent = Intent(context, SelaCallService::class.java)
            try {
                // A service started this way must call startForeground soon, as onStartCommand
                // does; if the system refuses the start, the exception is ignored and the service
                // stays stopped.
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                // FGS start may be blocked; ignore
            }
        }

        fun stop(context: Context) {
            try { context.stopService(Intent(context, SelaCallService::class.java)) } catch (e: Exception) {}
        }

        /** clear incoming-call notification */
        fun cancelIncomingCallNotification(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Cancelling when no call notification is shown does nothing.
            nm.cancel(NOTIF_CALL_ID)
        }
    }

    override fun onCreate() {
        super.onCreate()
        createChannels()
        SelaWebSocketManager.addListener(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
        val uid = prefs.getInt("USER_ID", -1)
        // Rechecked on every start, including sticky restarts; without a user the service stops
        // itself and asks not to be restarted.
        if (uid <= 0) { stopSelf(); return START_NOT_STICKY }

        val notif = NotificationCompat.Builder(this, CH_SERVICE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(LocaleHelper.localizedContext(this).getString(R.string.common_platform_name))
            .setContentText(LocaleHelper.localizedContext(this).getString(R.string.call_svc_text))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSilent(true)
            .setOngoing(true)
            .build()

        // From Android Q the foreground service type is passed as data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_SERVICE_ID, notif,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIF_SERVICE_ID, notif)
        }

        // Runs on every start command, so each restart or repeated start() calls connect again
        // with the stored id.
        SelaWebSocketManager.connect(uid)

        // A restart after the process is killed may pass a null intent, which this method never
        // reads.
        return START_STICKY  // Android restarts service if killed
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Pairs with addListener in onCreate.
        SelaWebSocketManager.removeListener(this)
        super.onDestroy()
    }

    // Handles call_offer while the app is in the background by posting a
    // full-screen incoming-call notification.
    override fun onWebSocketEvent(event: String, data: JSONObject) {
        when (event) {
            "call_offer" -> {
                // Im Vordergrund startet SelaApp den Anruf selbst,
                // daher hier NICHTS tun.
                if (SelaApp.isAppInForeground) return

                val fromId = data.optInt("from_user_id", -1)
                val sdp = data.optString("sdp", "")
                // && binds tighter than ||, so this matches the check in SelaApp: the offer is
                // dropped unless the id is positive or -100 and the SDP is non-empty.
                if (fromId <= 0 && fromId != -100 || sdp.isEmpty()) return
                // Unlike SelaApp, no call_busy reply is sent; the offer is simply ignored.
                if (VoiceCallActivity.isCallActive) return   // already in call

                // App is in background — rely on full-screen notification.
                val callType = data.optString("call_type", "audio")
                val isVideo = callType == "video"
                val callerName = data.optString("from_name", LocaleHelper.localizedContext(this@SelaCallService).getString(R.string.common_default_user))
                val callerAvatar = data.optString("from_avatar", "")
                val convId = data.optInt("conversation_id", -1)

                val activityIntent = Intent(this, VoiceCallActivity::class.java).apply {
                    putExtra("IS_INCOMING", true)
                    putExtra("IS_VIDEO", isVideo)
                    putExtra("PEER_ID", fromId)
                    putExtra("PEER_NAME", callerName)
                    putExtra("PEER_AVATAR", callerAvatar)
                    putExtra("CONV_ID", convId)
                    putExtra("OFFER_SDP", sdp)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                // Android 13+ without POST_NOTIFICATIONS: try to start the activity
                // directly instead of posting the notification.
                if (Build.VERSION.SDK_INT >= 33 &&
                    androidx.core.content.ContextCompat.checkSelfPermission(
                        this, android.Manifest.permission.POST_NOTIFICATIONS
                    ) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // Any failure to start the activity is swallowed, and no notification is
                    // posted on this path.
                    try { startActivity(activityIntent) } catch (_: Exception) {}
                    return
                }
                // Request code 7002 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras, so a newer offer's SDP and caller replace the older ones; a
                // mutability flag is required from Android 12.
                val pi = PendingIntent.getActivity(this, 7002, activityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                // The fixed NOTIF_CALL_ID makes a new offer replace the previous call notification
                // and lets cancelIncomingCallNotification clear it. The notification removes
                // itself after 45000 ms (45 s) or when tapped. Priority and sound set here apply
                // below Android O; from O the CH_CALL channel settings govern.
                val callNotif = NotificationCompat.Builder(this, CH_CALL)
                    .setSmallIcon(R.drawable.ic_call)
                    .setContentTitle(LocaleHelper.localizedContext(this@SelaCallService).getString(if (isVideo) R.string.call_inc_vid_title else R.string.call_inc_voice_title))
                    .setContentText(LocaleHelper.localizedContext(this@SelaCallService).getString(R.string.call_inc_from_fmt, callerName))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setAutoCancel(true)
                    .setTimeoutAfter(45000)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                    .setFullScreenIntent(pi, true)
                    .setContentIntent(pi)
                    .build()
                val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                nm.notify(NOTIF_CALL_ID, callNotif)
            }
            "call_end", "call_reject", "call_rejected" -> {
                // Clean up the incoming-call notification so it doesn't linger
                cancelIncomingCallNotification(this)
            }
        }
    }

    private fun createChannels() {
        // Channels exist only from Android O. Each is created once, so the localized name and
        // settings fixed at first creation are kept by this code even if the language changes
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CH_SERVICE) == null) {
                val c = NotificationChannel(CH_SERVICE,
                    LocaleHelper.localizedContext(this).getString(R.string.call_ch_service),
                    NotificationManager.IMPORTANCE_MIN)
                c.setShowBadge(false)
                nm.createNotificationChannel(c)
            }
            if (nm.getNotificationChannel(CH_CALL) == null) {
                val c = NotificationChannel(CH_CALL,
                    LocaleHelper.localizedContext(this).getString(R.string.call_ch_incoming),
                    NotificationManager.IMPORTANCE_HIGH)
                c.enableVibration(true)
                c.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), null)
                nm.createNotificationChannel(c)
            }
        }
    }
}
