/*
 * Background job that replays queued offline actions, then asks WorkManager to retry while any
 * remain. It gives up by reporting success once runAttemptCount reaches 24.
 */
package com.alvitra.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class OfflineSyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        OfflineStore.syncPendingActions(applicationContext)
        val remaining = OfflineStore.getPendingCount(applicationContext)
        // Attempts 0 through 23 with leftovers return retry; attempt 24 returns success even if
        // actions remain.
        return if (remaining == 0) Result.success()
        else if (runAttemptCount < 24) Result.retry()
        else Result.success()
    }
}
