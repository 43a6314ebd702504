/*
 * Runs the offline sync, then reloads pending comments and comments only when something synced.
 */
package com.alvitra.app

class PostDetailsPendingSync(private val activity: PostDetailsActivity) {

    suspend fun syncPendingAndRefresh() {
        val synced = OfflineSyncManager.syncAll(activity)
        if (synced <= 0) return
        activity.refreshPendingCommentsBox(isOffline = false)
        activity.loadComments()
    }
}
