/*
 * Installs a downloaded update once the system reports that the download finished. It reads the
 * download id and the APK path from the "SelaUpdatePrefs" preferences, so other code must store
 * both before the download completes. After the id matches, it asks DownloadManager for that
 * download's status. On success it hands the file to UpdateManager.installApk, and in every case
 * it clears the stored id.
 */
package com.alvitra.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.File

/**
 * يستقبل إشارة اكتمال التنزيل، ويثبّت ملف التحديث فقط إذا طابق
 * الـ download_id المخزن.
 */
class UpdateDownloadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        // A missing extra gives the -1 default, so broadcasts without a valid positive id are
        // dropped here.
        if (id <= 0L) return

        val prefs = context.getSharedPreferences("SelaUpdatePrefs", Context.MODE_PRIVATE)

        // إذا اختلف الـ ID عن المخزن يُتجاهل تماماً
        val storedDownloadId = prefs.getLong("ACTIVE_DOWNLOAD_ID", -1L)
        // When no id is stored, the default -1 never equals a positive id, so every broadcast is
        // ignored.
        if (id != storedDownloadId) return

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(id)
        downloadManager.query(query)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                // A missing status column gives -1, which falls into the else branch and only
                // clears the stored id.
                val status = if (statusIndex >= 0) cursor.getInt(statusIndex) else -1
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    val filePath = prefs.getString("ACTIVE_APK_PATH", null)
                    // مسح الـ ID بعد التحقق الناجح (one-shot)
                    prefs.edit().remove("ACTIVE_DOWNLOAD_ID").apply()
                    if (!filePath.isNullOrEmpty()) {
                        val file = File(filePath)
                        // Files of 100,000 bytes or less are skipped silently. The id is already
                        // removed, so a repeated broadcast for this download stops at the id
                        // check.
                        if (file.exists() && file.length() > 100_000L) {
                            UpdateManager.installApk(context.applicationContext, file)
                        }
                    }
                } else {
                    // فشل التنزيل — مسح الـ ID
                    prefs.edit().remove("ACTIVE_DOWNLOAD_ID").apply()
                }
            }
        }
    }
}
