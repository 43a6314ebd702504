/*
 * Turns PackageInstaller status broadcasts into the next step of an update install. A pending
 * status opens the system confirmation screen. Success clears the stored APK path, removes old
 * updates and shows a notice. A signature conflict only shows a notice. Other failures first retry
 * through UpdateManager's FileProvider install, using the path in "SelaUpdatePrefs", and show an
 * error only if that retry cannot start. All in-app notices are posted to the main looper.
 */
package com.alvitra.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * Receives install status from PackageInstaller.
 *
 * إذا فشل التثبيت → يحاول تثبيتاً بديلاً عبر FileProvider قبل عرض رسالة الخطأ.
 */
class UpdateInstallStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a status counts as STATUS_FAILURE, so it goes to the
        // fallback-install branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val mainHandler = Handler(Looper.getMainLooper())

        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // API 33 and later use the typed lookup, while older versions use the deprecated
                // one. A null intent means nothing is launched.
                val confirmIntent: Intent? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
                confirmIntent?.let {
                    // The new-task flag lets the intent start even when it falls back to the
                    // receiver's non-activity context.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        // A live activity is preferred. One that is finishing or destroyed is
                        // bypassed in favour of the receiver context.
                        val act = SelaApp.currentActivity()
                        if (act != null && !act.isFinishing && !act.isDestroyed) act.startActivity(it)
                        else context.startActivity(it)
                    } catch (_: Exception) {
                        // فشل فتح واجهة التأكيد → جرب التثبيت البديل
                        fallbackInstall(context)
                    }
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                val prefs = context.getSharedPreferences("SelaUpdatePrefs", Context.MODE_PRIVATE)
                // Once the path is removed, fallbackInstall returns false for any later failure
                // broadcast, so the same file is not reinstalled.
                prefs.edit().remove("ACTIVE_APK_PATH").apply()
                UpdateManager.cleanupOldUpdates(context)
                mainHandler.post {
                    // The message text is resolved through LocaleHelper.localizedContext rather
                    // than the raw receiver context.
                    val localeCtx = LocaleHelper.localizedContext(context)
                    UpdateManager.notifyInApp(context, localeCtx.getString(R.string.upd_installed_ok))
                }
            }
            PackageInstaller.STATUS_FAILURE_CONFLICT -> {
                mainHandler.post {
                    val localeCtx = LocaleHelper.localizedContext(context)
                    UpdateManager.notifyInApp(context, localeCtx.getString(R.string.upd_sig_conflict))
                }
            }
            // باقي حالات الفشل → تثبيت بديل عبر FileProvider قبل عرض رسالة الخطأ
            PackageInstaller.STATUS_FAILURE,
            PackageInstaller.STATUS_FAILURE_BLOCKED,
            PackageInstaller.STATUS_FAILURE_ABORTED,
            PackageInstaller.STATUS_FAILURE_INVALID,
            PackageInstaller.STATUS_FAILURE_STORAGE,
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> {
                // A missing status message becomes an empty string inside the formatted error
                // text.
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
                // STATUS_FAILURE_ABORTED = المستخدم رفض → لا تُحاول مجدداً
                val userAborted = status == PackageInstaller.STATUS_FAILURE_ABORTED
                // A started fallback returns early with no error shown. An aborted install skips
                // both the fallback and the error, so it ends silently.
                if (!userAborted && fallbackInstall(context)) return
                if (!userAborted) {
                    mainHandler.post {
                        val localeCtx = LocaleHelper.localizedContext(context)
                        UpdateManager.notifyInApp(context, localeCtx.getString(R.string.upd_install_err_fmt, msg))
                    }
                }
            }
        }
    }

    /**
     * تثبيت بديل عبر FileProvider باستخدام ملف التحديث المحفوظ.
     */
    private fun fallbackInstall(context: Context): Boolean {
        val prefs    = context.getSharedPreferences("SelaUpdatePrefs", Context.MODE_PRIVATE)
        // The method returns false when no path is stored or the file is gone, which lets the
        // caller show the error. Otherwise it returns the result of the FileProvider install.
        val filePath = prefs.getString("ACTIVE_APK_PATH", null) ?: return false
        val file     = File(filePath)
        if (!file.exists()) return false
        return UpdateManager.installApkViaFileProvider(context.applicationContext, file)
    }
}
