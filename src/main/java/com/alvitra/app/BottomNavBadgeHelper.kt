package com.alvitra.app

import android.os.SystemClock

import com.google.android.material.bottomnavigation.BottomNavigationView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Unread counts on the bottom navigation: notifications (nav_notifications) and chats
 * (nav_messages), from the server's unread-count endpoints. Hidden while the badge switch
 * (NotificationPrefsHelper) is off.
 */
object BottomNavBadgeHelper {

    // Counts are asked again after this long even without fetch = true.
    private const val MAX_AGE_MS = 30_000L

    private var countsUserId = -1
    private var unreadNotifications = 0
    private var unreadChats = 0
    private var fetchedAt = 0L

    /**
     * Shows the known counts at once, then asks the server when [fetch] is set, when the counts
     * are older than MAX_AGE_MS or belong to another user.
     */
    fun refreshBadges(bn: BottomNavigationView?, userId: Int, fetch: Boolean = false) {
        if (bn == null) return
        if (userId <= 0 || !NotificationPrefsHelper.isBadgeEnabled(bn.context)) {
            bn.removeBadge(R.id.nav_notifications)
            bn.removeBadge(R.id.nav_messages)
            return
        }
        if (countsUserId == userId) apply(bn)
        if (!fetch && countsUserId == userId && SystemClock.elapsedRealtime() - fetchedAt < MAX_AGE_MS) return
        if (countsUserId != userId) {
            countsUserId = userId
            unreadNotifications = 0
            unreadChats = 0
        }
        fetchedAt = SystemClock.elapsedRealtime()

        RetrofitClient.instance.getUnreadNotificationsCount(userId).enqueue(object : Callback<UnreadCountResponse> {
            override fun onResponse(call: Call<UnreadCountResponse>, response: Response<UnreadCountResponse>) {
                val body = response.body() ?: return
                if (!response.isSuccessful || countsUserId != userId) return
                unreadNotifications = body.unread_count
                apply(bn)
            }
            override fun onFailure(call: Call<UnreadCountResponse>, t: Throwable) {}
        })
        RetrofitClient.instance.getTotalUnreadChats(userId).enqueue(object : Callback<UnreadCountResponse> {
            override fun onResponse(call: Call<UnreadCountResponse>, response: Response<UnreadCountResponse>) {
                val body = response.body() ?: return
                if (!response.isSuccessful || countsUserId != userId) return
                unreadChats = body.unread_count
                apply(bn)
            }
            override fun onFailure(call: Call<UnreadCountResponse>, t: Throwable) {}
        })
    }

    /** The notifications were seen: the badge goes until the server reports new ones. */
    fun clearNotificationsBadge(bn: BottomNavigationView?) {
        unreadNotifications = 0
        bn?.removeBadge(R.id.nav_notifications)
    }

    private fun apply(bn: BottomNavigationView) {
        if (!NotificationPrefsHelper.isBadgeEnabled(bn.context)) return
        setBadge(bn, R.id.nav_notifications, unreadNotifications)
        setBadge(bn, R.id.nav_messages, unreadChats)
    }

    private fun setBadge(bn: BottomNavigationView, itemId: Int, count: Int) {
        // A menu without this item (another screen's nav) gets no badge.
        if (bn.menu.findItem(itemId) == null) return
        if (count <= 0) { bn.removeBadge(itemId); return }
        bn.getOrCreateBadge(itemId).apply {
            number = count
            isVisible = true
        }
    }
}
