package com.alvitra.app

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

/**
 * Sends the offline queue: at once from a screen (syncAll), or through OfflineSyncWorker once a
 * network is there (scheduleSync, called whenever the queue gets an action).
 */
object OfflineSyncManager {

    private const val WORK_NAME = "sela_offline_sync_work"

    /**
     * Replays the queued actions off the main thread and returns how many were sent. What is left
     * (server still down) goes back to the worker.
     */
    suspend fun syncAll(context: Context): Int {
        val synced = OfflineStore.syncPendingActions(context)
        if (OfflineStore.getPendingCount(context) > 0) scheduleSync(context)
        return synced
    }

    /**
     * One unique run of OfflineSyncWorker that waits for a network. KEEP leaves a run that is
     * already waiting alone: it reads the whole queue, new actions included.
     */
    internal fun scheduleSync(context: Context) {
        val request = OneTimeWorkRequest.Builder(OfflineSyncWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        try {
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
        } catch (e: IllegalStateException) {
            // WorkManager is not initialised in this process: the action stays queued and the
            // next syncAll sends it.
        }
    }
}
