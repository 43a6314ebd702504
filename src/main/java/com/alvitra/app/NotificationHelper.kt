/*
 * Turns server notifications into system tray notifications and routes a tap on one to the
 * matching screen. It also schedules and cancels a periodic background poll. On Android 8.0 and
 * later, showSystemNotification posts to one of three prebuilt channels chosen from the user's
 * sound and vibrate preferences. Each notification is posted under its server id, and all of its
 * fields are packed into a PendingIntent aimed at MainActivity. copyNotificationExtras forwards
 * those extras to another intent using the same keys and -1/"" defaults that
 * handleNotificationNavigation reads. The highest tray-shown id is kept in the "SelaPrefs" store
 * and only ever moves upward, so items already seen are not announced again.
 */
package com.alvitra.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * A Kotlin object, so every caller shares one instance and the two volatile fields below.
 */
object NotificationHelper {

    // ── Channel IDs ──────────────────────────────────────────────────────────────
    // Android notification channels are immutable once created.
    //
    // Three channels selected at notification-post time based on user settings:
    //   CHANNEL_HIGH_ID     — sound ON
    //   CHANNEL_VIBRATE_ID  — sound OFF, vibrate ON
    //   CHANNEL_SILENT_ID   — sound OFF, vibrate OFF
    //
    // CHANNEL_ID is the main channel; it is created but not chosen by resolveActiveChannelId().
    const val CHANNEL_ID        = "sela_notifications"
    const val CHANNEL_HIGH_ID   = "sela_notifications_high_v2"   // sound on
    const val CHANNEL_VIBRATE_ID = "sela_notifications_vibrate_v2" // vibrate only
    const val CHANNEL_SILENT_ID = "sela_notifications_silent_v2" // silent, no vibrate
    /**
     * One unique work name ties scheduleBackgroundChecks and cancelBackgroundChecks to the same
     * periodic job.
     */
    private const val WORK_NAME = "sela_notifications_poll_work"

    // SharedPreferences key to track the highest notification ID already shown as a tray notification
    private const val PREF_LAST_NOTIF_ID = "LAST_SHOWN_NOTIF_ID"

    // ── Presence flag — true while the notifications screen is in the foreground
    @Volatile var isNotificationsScreenOpen: Boolean = false

    // ── Currently open conversation — -1 means no chat is open.
    @Volatile var activeConversationId: Int = -1

    // ── Create all notification channels ─────────────────────────────────────────
    fun createNotificationChannel(context: Context) {
        // Notification channels exist only from Android 8.0 (O). Below that, the priority and
        // defaults set on the builder in showSystemNotification decide how a notification alerts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // ── Main channel: HIGH importance
        // Channel names use the user's preferred locale via LocaleHelper.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            // Name and description come from LocaleHelper's localized context, so they follow the
            // in-app language rather than only the system locale.
            val ch1 = NotificationChannel(
                CHANNEL_ID,
                LocaleHelper.localizedContext(context)
                    .getString(com.alvitra.app.R.string.notif_ch_main),
                NotificationManager.IMPORTANCE_HIGH
            )
            ch1.description = LocaleHelper.localizedContext(context)
                .getString(com.alvitra.app.R.string.notif_ch_main_desc)
            ch1.enableLights(true)
            ch1.lightColor = android.graphics.Color.parseColor("#2563EB")
            ch1.enableVibration(true)
            ch1.setShowBadge(true)
            nm.createNotificationChannel(ch1)
        }

        // ── HIGH importance channel used when Sound is ON
        if (nm.getNotificationChannel(CHANNEL_HIGH_ID) == null) {
            val ch = NotificationChannel(
                CHANNEL_HIGH_ID,
                LocaleHelper.localizedContext(context)
                    .getString(com.alvitra.app.R.string.notif_ch_high),
                NotificationManager.IMPORTANCE_HIGH
            )
            ch.description = LocaleHelper.localizedContext(context)
                .getString(com.alvitra.app.R.string.notif_ch_high_desc)
            ch.enableLights(true)
            ch.lightColor = android.graphics.Color.parseColor("#2563EB")
            ch.enableVibration(true)
            ch.setShowBadge(true)
            nm.createNotificationChannel(ch)
        }

        // ── HIGH importance with SILENT sound, vibration enabled
        // Used when user has Sound OFF but Vibrate ON. Sound is silent at channel level.
        if (nm.getNotificationChannel(CHANNEL_VIBRATE_ID) == null) {
            val ch = NotificationChannel(
                CHANNEL_VIBRATE_ID,
                LocaleHelper.localizedContext(context)
                    .getString(com.alvitra.app.R.string.notif_ch_vib),
                NotificationManager.IMPORTANCE_HIGH
            )
            ch.description = LocaleHelper.localizedContext(context)
                .getString(com.alvitra.app.R.string.notif_ch_vib_desc)
            // Removing the channel sound keeps IMPORTANCE_HIGH, so the notification can still pop
            // up and vibrate but stays quiet.
            ch.setSound(null, null)
            ch.enableLights(true)
            ch.lightColor = android.graphics.Color.parseColor("#2563EB")
            ch.enableVibration(true)
            ch.setShowBadge(true)
            nm.createNotificationChannel(ch)
        }

        // ── Default importance, NO sound, NO vibration (fully silent)
        // Used when user has Sound OFF and Vibrate OFF.
        if (nm.getNotificationChannel(CHANNEL_SILENT_ID) == null) {
            // IMPORTANCE_DEFAULT together with no sound and no vibration means notifications
            // appear in the tray without any alert.
            val ch = NotificationChannel(
                CHANNEL_SILENT_ID,
                LocaleHelper.localizedContext(context)
                    .getString(com.alvitra.app.R.string.notif_ch_silent),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            ch.description = LocaleHelper.localizedContext(context)
                .getString(com.alvitra.app.R.string.notif_ch_silent_desc)
            ch.setSound(null, null)
            ch.enableVibration(false)
            ch.setShowBadge(true)
            nm.createNotificationChannel(ch)
        }
    }

    // ── Determine which channel to use based on user settings ───────────────────
    private fun resolveActiveChannelId(context: Context): String {
        // Example: sound off and vibrate on gives CHANNEL_VIBRATE_ID. Both off gives
        // CHANNEL_SILENT_ID. Sound on gives CHANNEL_HIGH_ID whatever vibrate is set to.
        val soundEnabled    = NotificationPrefsHelper.isSoundEnabled(context)
        val vibrateEnabled  = NotificationPrefsHelper.isVibrateEnabled(context)
        // Priority: sound > vibrate > silent
        return when {
            soundEnabled          -> CHANNEL_HIGH_ID
            vibrateEnabled        -> CHANNEL_VIBRATE_ID  // vibrate only, no sound
            else                  -> CHANNEL_SILENT_ID   // no sound, no vibrate
        }
    }

    // ── Schedule (or reschedule) background WorkManager poll every 15 min ────────
    fun scheduleBackgroundChecks(context: Context) {
        // Channels are created before the poll is scheduled, so anything posted from the
        // background finds them in place.
        createNotificationChannel(context)

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // 15 minutes is the shortest repeat interval WorkManager allows for periodic work; each
        // run also waits for a connected network.
        val workRequest = PeriodicWorkRequest.Builder(NotificationWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()

        // With KEEP, an existing job of this name is left alone, so calling this on every launch
        // does not restart its timer. The application context keeps no Activity alive.
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            workRequest
        )
    }

    // ── Cancel WorkManager AND clear all current tray notifications ──────────────
    fun cancelBackgroundChecks(context: Context) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(WORK_NAME)
        // Stopping the poll also empties the tray.
        clearAllTrayNotifications(context)
    }

    // ── Remove every Sela notification from the system tray ──────────────────────
    fun clearAllTrayNotifications(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // cancelAll removes every notification this app has posted, not only the ones posted
        // through showSystemNotification.
        nm.cancelAll()
    }

    // ── SharedPreferences helpers ─────────────────────────────────────────────────
    fun getLastShownNotifId(context: Context): Int {
        // Returns -1 when nothing has been saved, which initLastNotifBaselineIfNeeded treats as
        // "no baseline".
        return context.getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
            .getInt(PREF_LAST_NOTIF_ID, -1)
    }

    fun saveLastShownNotifId(context: Context, notifId: Int) {
        val prefs = context.getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
        val current = prefs.getInt(PREF_LAST_NOTIF_ID, -1)
        // The stored id only increases. Example: with 42 stored, saving 40 is ignored and saving
        // 57 stores 57. apply writes to disk asynchronously.
        if (notifId > current) {
            prefs.edit().putInt(PREF_LAST_NOTIF_ID, notifId).apply()
        }
    }

    // ── Baseline: when background mode enabled but no prior ID recorded,
    //    fetch current max ID so we don't spam all old notifications as new ─────
    fun initLastNotifBaselineIfNeeded(context: Context, userId: Int) {
        // Skipped when no user is logged in (-1) or a baseline already exists. A saved 0 counts as
        // existing, since it is not -1.
        if (userId == -1 || getLastShownNotifId(context) != -1) return
        // Asynchronous request for the 10 newest notifications; the callback fires later, after
        // this method has returned.
        com.alvitra.app.RetrofitClient.getInstance().getNotifications(userId, limit = 10)
            .enqueue(object : retrofit2.Callback<com.alvitra.app.NotificationsResponse> {
                override fun onResponse(
                    call: retrofit2.Call<com.alvitra.app.NotificationsResponse>,
                    response: retrofit2.Response<com.alvitra.app.NotificationsResponse>
                ) {
                    val notifications = response.body()
                    if (response.isSuccessful && notifications != null) {
                        // Example: ids [12, 9, 7] save 12. An empty list saves 0, so the baseline
                        // is fixed and this fetch is not repeated.
                        val maxId = notifications.notifications.maxOfOrNull { it.id } ?: 0
                        saveLastShownNotifId(context, maxId)
                    }
                }
                // On failure nothing is saved and the id stays -1, so the next call tries the
                // fetch again.
                override fun onFailure(
                    call: retrofit2.Call<com.alvitra.app.NotificationsResponse>,
                    t: Throwable
                ) {}
            })
    }

    // ── Map notification type → localized title ──────────────────────────────────
    fun getNotificationTitle(
        type: String,
        ctx: Context? = LocaleHelper.appContext?.let { LocaleHelper.localizedContext(it) }
    ): String {
        // The default ctx is computed at each call from LocaleHelper.appContext. Without one, the
        // raw type string (for example "like") is shown as the title. Unknown types fall to the
        // generic default string.
        if (ctx == null) return type
        return when (type) {
            "like"          -> ctx.getString(com.alvitra.app.R.string.notif_push_like)
            "support"       -> ctx.getString(com.alvitra.app.R.string.notif_push_support)
            "share"         -> ctx.getString(com.alvitra.app.R.string.notif_push_share)
            "follow"        -> ctx.getString(com.alvitra.app.R.string.notif_push_follow)
            "comment_like"  -> ctx.getString(com.alvitra.app.R.string.notif_push_cmt_like)
            "comment"       -> ctx.getString(com.alvitra.app.R.string.notif_push_cmt)
            "message"       -> ctx.getString(com.alvitra.app.R.string.notif_push_msg)
            "transfer"      -> ctx.getString(com.alvitra.app.R.string.notif_push_transfer)
            "story_like"    -> ctx.getString(com.alvitra.app.R.string.notif_push_story_like)
            "story_comment" -> ctx.getString(com.alvitra.app.R.string.notif_push_story_cmt)
            "admin_message"  -> ctx.getString(com.alvitra.app.R.string.notif_type_admin_msg)
            "admin_balance"  -> ctx.getString(com.alvitra.app.R.string.notif_push_admin_bal)
            "topup"          -> ctx.getString(com.alvitra.app.R.string.notif_push_topup)
            "chat_request"   -> ctx.getString(com.alvitra.app.R.string.notif_push_chat_req)
            "chat_respond"   -> ctx.getString(com.alvitra.app.R.string.notif_push_chat_resp)
            else            -> ctx.getString(com.alvitra.app.R.string.notif_push_default)
        }
    }

    // ── Post a single DB notification as a system tray notification ───────────────
    @SuppressLint("MissingPermission")
    fun showSystemNotification(context: Context, notif: Notification) {
        // Gate 1 — individual type-level toggle (user unchecked this type in settings)
        if (!NotificationPrefsHelper.shouldShowSystemNotification(context, notif.type)) return

        // Gate 2 — Android 13+ runtime POST_NOTIFICATIONS permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later, posting without POST_NOTIFICATIONS granted shows nothing,
            // so the method returns early. This explicit check is what the MissingPermission
            // suppression above relies on.
            if (ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED) return
        }

        // Ensure all channels exist before attempting to post
        createNotificationChannel(context)

        // The channel governs alerting on Android 8.0 and later. The three flags read here feed
        // the builder's priority, defaults and badge, which matter mainly on older versions.
        val channelId = resolveActiveChannelId(context)
        val soundEnabled   = NotificationPrefsHelper.isSoundEnabled(context)
        val vibrateEnabled = NotificationPrefsHelper.isVibrateEnabled(context)
        val badgeEnabled   = NotificationPrefsHelper.isBadgeEnabled(context)

        // Carry full notification data so the tapped notification can open the details screen
        val openIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed because the context may not be an Activity, for example a
            // background worker. CLEAR_TOP reuses a running MainActivity and clears the activities
            // above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("FROM_SYSTEM_NOTIF", true)
            putExtra("NOTIF_ID",              notif.id)
            putExtra("NOTIF_TYPE",            notif.type)
            putExtra("NOTIF_MESSAGE",         notif.message)
            putExtra("NOTIF_TIME",            notif.created_at)
            // Null fields become "" or -1, the same absent markers that copyNotificationExtras and
            // handleNotificationNavigation use as defaults.
            putExtra("NOTIF_ACTOR",           notif.actor_username ?: "")
            putExtra("NOTIF_ACTOR_ID",        notif.actor_id ?: -1)
            putExtra("NOTIF_POST_ID",         notif.post_id ?: -1)
            putExtra("NOTIF_COMMENT_ID",      notif.comment_id ?: -1)
            putExtra("NOTIF_CONVERSATION_ID", notif.conversation_id ?: -1)
            putExtra("NOTIF_ADMIN_MSG_ID",    notif.admin_message_id ?: -1)
            putExtra("NOTIF_STORY_ID",        notif.story_id ?: -1)
        }

        // Using notif.id as the request code keeps each notification's PendingIntent separate.
        // Intents that differ only in extras count as equal, so with one shared code
        // FLAG_UPDATE_CURRENT would overwrite earlier notifications' extras. FLAG_IMMUTABLE stops
        // the receiver from changing them.
        val pendingIntent = PendingIntent.getActivity(
            context, notif.id, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(android.graphics.Color.parseColor("#2563EB"))
            .setContentTitle(getNotificationTitle(notif.type, LocaleHelper.localizedContext(context)))
            .setContentText(notif.message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notif.message))
            .setPriority(if (soundEnabled || vibrateEnabled) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setNumber(if (badgeEnabled) 1 else 0)
            .setBadgeIconType(if (badgeEnabled) NotificationCompat.BADGE_ICON_SMALL else NotificationCompat.BADGE_ICON_NONE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // Lights always; sound and vibration only when enabled by the user
        var flags = NotificationCompat.DEFAULT_LIGHTS
        // Flags combine bitwise. Example: sound off and vibrate on gives DEFAULT_LIGHTS or
        // DEFAULT_VIBRATE.
        if (soundEnabled)   flags = flags or NotificationCompat.DEFAULT_SOUND
        if (vibrateEnabled) flags = flags or NotificationCompat.DEFAULT_VIBRATE
        builder.setDefaults(flags)

        // When sound and vibration are both off, explicitly silence so Android doesn't alert
        if (!soundEnabled && !vibrateEnabled) {
            // Keeps a sound-enabled default from alerting on this notification when the user
            // turned sound and vibration off.
            builder.setSilent(true)
        }

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The server id is also the tray id, so posting the same notification again replaces its
        // tray entry instead of adding a second one.
        nm.notify(notif.id, builder.build())
    }

    // ── Copy all notification-detail extras from a system-notification intent ────
    fun copyNotificationExtras(from: Intent?, to: Intent) {
        // Copies only when the source came from a tray tap, using the same defaults as
        // handleNotificationNavigation, so the target intent can be handled in exactly the same
        // way. A null source copies nothing.
        from?.apply {
            if (getBooleanExtra("FROM_SYSTEM_NOTIF", false)) {
                to.putExtra("FROM_SYSTEM_NOTIF",       true)
                to.putExtra("NOTIF_ID",               getIntExtra("NOTIF_ID", -1))
                to.putExtra("NOTIF_TYPE",             getStringExtra("NOTIF_TYPE") ?: "")
                to.putExtra("NOTIF_MESSAGE",          getStringExtra("NOTIF_MESSAGE") ?: "")
                to.putExtra("NOTIF_TIME",             getStringExtra("NOTIF_TIME") ?: "")
                to.putExtra("NOTIF_ACTOR",            getStringExtra("NOTIF_ACTOR") ?: "")
                to.putExtra("NOTIF_ACTOR_ID",         getIntExtra("NOTIF_ACTOR_ID", -1))
                to.putExtra("NOTIF_POST_ID",          getIntExtra("NOTIF_POST_ID", -1))
                to.putExtra("NOTIF_COMMENT_ID",       getIntExtra("NOTIF_COMMENT_ID", -1))
                to.putExtra("NOTIF_CONVERSATION_ID",  getIntExtra("NOTIF_CONVERSATION_ID", -1))
                to.putExtra("NOTIF_ADMIN_MSG_ID",     getIntExtra("NOTIF_ADMIN_MSG_ID", -1))
                to.putExtra("NOTIF_STORY_ID",         getIntExtra("NOTIF_STORY_ID", -1))
            }
        }
    }

    // ── Handle a system-notification tap: navigate directly to the exact content ──
    fun handleNotificationNavigation(activity: Activity, intent: Intent?) {
        intent?.apply {
            // apply is inline, so this return leaves handleNotificationNavigation itself, not just
            // the lambda.
            if (!getBooleanExtra("FROM_SYSTEM_NOTIF", false)) return

            val type       = getStringExtra("NOTIF_TYPE") ?: ""
            val notifId    = getIntExtra("NOTIF_ID", -1)
            val postId     = getIntExtra("NOTIF_POST_ID", -1)
            val commentId  = getIntExtra("NOTIF_COMMENT_ID", -1)
            val convId     = getIntExtra("NOTIF_CONVERSATION_ID", -1)
            val adminMsgId = getIntExtra("NOTIF_ADMIN_MSG_ID", -1)
            val storyId    = getIntExtra("NOTIF_STORY_ID", -1)
            val actorId    = getIntExtra("NOTIF_ACTOR_ID", -1)
            val message    = getStringExtra("NOTIF_MESSAGE") ?: ""
            val time       = getStringExtra("NOTIF_TIME") ?: ""
            val actor      = getStringExtra("NOTIF_ACTOR") ?: ""

            // Consume the flag so it is never re-processed on back-navigation
            removeExtra("FROM_SYSTEM_NOTIF")

            // Every id check uses > 0, so both the -1 absent marker and 0 count as missing and
            // fall back to a list screen.
            val navIntent = when (type) {
                "like", "share", "comment_like", "comment" -> {
                    if (postId > 0) {
                        Intent(activity, PostDetailsActivity::class.java).apply {
                            putExtra("POST_ID", postId)
                            putExtra("POST_OWNER_ID", -1)
                            // The comment id is passed only when known, so the detail screen can
                            // scroll straight to it.
                            if (commentId > 0) putExtra("SCROLL_TO_COMMENT_ID", commentId)
                        }
                    } else {
                        Intent(activity, NotificationsActivity::class.java)
                    }
                }
                "story_like", "story_comment" -> {
                    if (storyId > 0) {
                        // The viewer reads only indexes into StorySessionStore: the story's group
                        // is fetched and stored first, as NotificationDetailsActivity does.
                        val uid = activity.getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE).getInt("USER_ID", -1)
                        // The story's group is fetched before anything opens. The callback starts
                        // StoryViewerActivity on success, or NotificationsActivity on an error, an
                        // empty group or a failure, and keeps a reference to the activity until it
                        // runs.
                        RetrofitClient.getInstance().getStoryById(storyId, uid).enqueue(object : retrofit2.Callback<StorySingleResponse> {
                            override fun onResponse(call: retrofit2.Call<StorySingleResponse>, response: retrofit2.Response<StorySingleResponse>) {
                                val g = response.body()?.group
                                if (!response.isSuccessful || g == null || g.stories.isEmpty()) {
                                    activity.startActivity(Intent(activity, NotificationsActivity::class.java)); return
                                }
                                // The store is replaced with a list holding just this group, so
                                // GROUP_INDEX 0 below points at it.
                                StorySessionStore.groups = mutableListOf(g)
                                activity.startActivity(Intent(activity, StoryViewerActivity::class.java).apply {
                                    putExtra("GROUP_INDEX", 0)
                                    putExtra("STORY_INDEX", 0)
                                    // story_like opens the "likes" sheet; story_comment opens
                                    // "comments".
                                    putExtra("AUTO_OPEN_SHEET", if (type == "story_like") "likes" else "comments")
                                })
                            }
                            override fun onFailure(call: retrofit2.Call<StorySingleResponse>, t: Throwable) {
                                activity.startActivity(Intent(activity, NotificationsActivity::class.java))
                            }
                        })
                        // Returns here because the activity is started later from the callback, so
                        // the shared startActivity at the end must be skipped.
                        return
                    } else {
                        Intent(activity, NotificationsActivity::class.java)
                    }
                }
                "follow", "support" -> {
                    if (actorId > 0) {
                        Intent(activity, UserProfileActivity::class.java).apply {
                            putExtra("USER_ID", actorId)
                        }
                    } else {
                        Intent(activity, NotificationsActivity::class.java)
                    }
                }
                "chat_request", "chat_respond", "message" -> {
                    if (convId > 0) {
                        Intent(activity, ChatActivity::class.java).apply {
                            putExtra("CONV_ID", convId)
                            // OTHER_ID is added only when the actor is known. Without a
                            // conversation id, the chat list opens instead.
                            if (actorId > 0) putExtra("OTHER_ID", actorId)
                        }
                    } else {
                        Intent(activity, ChatListActivity::class.java)
                    }
                }
                "admin_balance", "topup" -> {
                    // The details screen receives every field except the story id, which these two
                    // types have no use for.
                    Intent(activity, NotificationDetailsActivity::class.java).apply {
                        putExtra("NOTIF_ID",               notifId)
                        putExtra("NOTIF_TYPE",             type)
                        putExtra("NOTIF_MESSAGE",          message)
                        putExtra("NOTIF_TIME",             time)
                        putExtra("NOTIF_ACTOR",            actor)
                        putExtra("NOTIF_ACTOR_ID",         actorId)
                        putExtra("NOTIF_POST_ID",          postId)
                        putExtra("NOTIF_COMMENT_ID",       commentId)
                        putExtra("NOTIF_CONVERSATION_ID",  convId)
                        putExtra("NOTIF_ADMIN_MSG_ID",     adminMsgId)
                    }
                }
                "transfer" -> Intent(activity, WalletActivity::class.java)
                "admin_message" -> Intent(activity, AdminMessagesActivity::class.java)
                else -> Intent(activity, NotificationsActivity::class.java)
            }

            // Every branch that returns an intent without a request ends here with one synchronous
            // start.
            activity.startActivity(navIntent)
        }
    }
}
