package com.alvitra.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * NotificationWorker — polls the server for new notifications and shows
 * system notifications for unread ones newer than the last shown id.
 *
 * Uses NotificationHelper.getLastShownNotifId() as the cursor of the last
 * notification already shown to the user.
 */
class NotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val prefs       = applicationContext.getSharedPreferences("SelaPrefs", Context.MODE_PRIVATE)
        val isLoggedIn  = prefs.getBoolean("IS_LOGGED_IN", false)
        val currentUser = prefs.getInt("USER_ID", -1)

        if (!isLoggedIn || currentUser == -1) return Result.success()

        return try {
            val lastShownId = NotificationHelper.getLastShownNotifId(applicationContext)

            if (lastShownId == -1) {
                // Bootstrap: record the current max id so we don't send
                // historical notifications as push alerts on first run.
                val res = RetrofitClient.getInstance()
                    .getNotifications(currentUser, 10)
                    .execute()
                // On a failed or empty response the cursor stays -1, so the next run bootstraps
                // again.
                if (res.isSuccessful && res.body() != null) {
                    // An empty first page leaves the cursor at 0, so every later id counts as new.
                    // With ids 7, 12 and 9 returned, the cursor becomes 12.
                    val maxId = res.body()!!.notifications.maxOfOrNull { it.id } ?: 0
                    NotificationHelper.saveLastShownNotifId(applicationContext, maxId)
                }
                return Result.success()
            }

            val res = RetrofitClient.getInstance()
                .getNotifications(currentUser, 20, lastShownId, true)
                .execute()

            if (res.isSuccessful && res.body() != null) {
                val newUnseen = res.body()!!.notifications
                    .filter { !it.is_read && it.id > lastShownId }
                    .sortedBy { it.id }

                // Saving the cursor before display means an exception while showing still marks
                // these as processed.
                if (newUnseen.isNotEmpty()) {
                    // Always advance the cursor even if screen is open,
                    // so we don't re-process these next poll
                    NotificationHelper.saveLastShownNotifId(
                        applicationContext, newUnseen.last().id
                    )

                    // Only send system notifications when NotificationActivity
                    // is NOT open, to avoid double-alerting the user who is
                    // already looking at the in-app list.
                    if (!NotificationHelper.isNotificationsScreenOpen) {
                        // The list is sorted by ascending id, so this shows the five newest. With
                        // 8 new items, the 3 oldest are skipped but still covered by the cursor.
                        newUnseen.takeLast(5).forEach { notif ->
                            val isInSameChat = notif.type == "message" &&
                                (notif.conversation_id ?: -1) > 0 &&
                                (notif.conversation_id ?: -1) ==
                                    NotificationHelper.activeConversationId

                            // A null conversation_id becomes -1 and fails the > 0 check, so that
                            // notification is always shown.
                            if (!isInSameChat) {
                                NotificationHelper.showSystemNotification(
                                    applicationContext, notif
                                )
                            }
                        }
                    }
                }
            }

            Result.success()
        } catch (e: Exception) {
            Result.success() // report success even on errors
        }
    }
}
