/*
 * Checks an update server for a higher version code, offers it in a dialog, downloads the APK on a
 * background thread with progress shown in a dialog and a notification, verifies the package name
 * and signing certificates, then hands the file to PackageInstaller, falling back to an
 * ACTION_VIEW intent. The process-wide state lives in one object: isDownloading and
 * promptShownThisSession stop repeat runs, and the progress views are changed from the download
 * thread only through mainHandler posts. Control flows from checkForUpdates to startInAppUpdate
 * when the user accepts, then to installApk. When install permission is missing, the APK path is
 * saved in SharedPreferences, and resumePendingInstallIfAny, run from onActivityResumed or
 * checkForUpdates, continues once permission is granted.
 */
package com.alvitra.app

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

/**
 * A singleton, so its fields are shared by every Activity and by the download thread for the life
 * of the process; only the SharedPreferences entries outlive the process.
 */
object UpdateManager {

    // SharedPreferences file that keeps update state across process restarts.
    const val PREFS_NAME = "SelaUpdatePrefs"

    // Keys for PackageInstaller session recovery after process death.
    const val KEY_ACTIVE_APK_PATH    = "ACTIVE_APK_PATH"
    const val KEY_ACTIVE_DOWNLOAD_ID = "ACTIVE_DOWNLOAD_ID"

    // Set when canRequestPackageInstalls() returns false so we can auto-continue
    // after the user grants permission via Settings (onResume picks it up).
    private const val KEY_PENDING_INSTALL_PATH = "PENDING_INSTALL_PATH"

    // The update server: the sela.server setting (a test or a local run) or the app's own host.
    private val updatesHost get() = System.getProperty("sela.server") ?: "https://updates.example"

    private const val CHANNEL_ID = "sela_app_updates"
    /**
     * One channel and one fixed notification ID are reused, so each updateNotification call
     * replaces the previous notification instead of adding another.
     */
    private const val NOTIF_ID = 9901

    // Guard: only show the update prompt once per app session.
    internal var promptShownThisSession = false

    // Guard: prevents concurrent downloads if the user somehow triggers it twice.
    @Volatile
    private var isDownloading = false

    // Reference to the currently visible progress dialog so background thread
    // can update it safely via mainHandler.
    private var progressDialog: AlertDialog? = null

    // UI references updated by background thread via mainHandler.
    private var progressBar: ProgressBar? = null
    private var tvProgressStatus: TextView? = null

    // HTTP client with generous read timeout for APK download.
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Bound to the main looper so the OkHttp callback thread and the download thread can hand
     * dialog, view and toast work to the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // ── Toast helper: uses the visible Activity if there is one,
    //    otherwise the application context. ─────────────────────────────────
    fun notifyInApp(context: Context, message: String) {
        // Posting lets callers on background threads use this, since the toast is then built on
        // the main thread.
        mainHandler.post {
            val act = com.alvitra.app.SelaApp.currentActivity()
            // A finishing or destroyed Activity is skipped in favour of the application context,
            // so the message still appears after the screen is gone.
            val ctx = if (act != null && !act.isFinishing && !act.isDestroyed) act else context.applicationContext
            Toast.makeText(ctx, message, Toast.LENGTH_LONG).show()
        }
    }

    // ── Clean up old APKs to save storage ───────────────────────────────────
    fun cleanupOldUpdates(context: Context) {
        // Skipped during a download so the .part file being written is not deleted under the
        // running thread.
        if (isDownloading) return
        try {
            // Internal storage
            val internalDir = File(context.filesDir, "updates")
            // listFiles returns null when the folder does not exist, so a missing folder makes
            // this a no-op; only .apk and .part files are removed.
            internalDir.listFiles()?.forEach { file ->
                if (file.isFile && (file.name.endsWith(".apk", true) || file.name.endsWith(".part", true))) {
                    file.delete()
                }
            }
            // External storage (legacy fallback)
            val externalDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            // getExternalFilesDir may return null when that storage is unavailable; here only .apk
            // files are removed.
            externalDir?.listFiles()?.forEach { file ->
                if (file.isFile && file.name.endsWith(".apk", true)) {
                    file.delete()
                }
            }
        } catch (e: Exception) { }
    }

    // ── Called whenever an Activity resumes. ─────────────────────────────────
    fun onActivityResumed(activity: Activity) {
        val appCtx = activity.applicationContext
        // Running on every resume is what continues an install after the user comes back from the
        // unknown-sources Settings screen.
        resumePendingInstallIfAny(appCtx)
    }

    // ── Check for update ─────────────────────────────────────────────────────
    fun checkForUpdates(activity: Activity) {
        val appCtx = activity.applicationContext

        // First: try to resume any pending install that was waiting for permission
        resumePendingInstallIfAny(appCtx)
        
        // Second: run cleanup logic for old files
        if (!isDownloading) {
            // cleanupOldUpdates checks isDownloading itself as well, so this guard only saves the
            // call.
            cleanupOldUpdates(appCtx)
        }

        // Only show the "update available" prompt once per process session
        if (promptShownThisSession) return
        // No version check is made while a download runs, so the user is not offered the same
        // update twice.
        if (isDownloading) return

        val request = Request.Builder()
            .url("$updatesHost/api/app/latest-version")
            .build()

        // enqueue runs the callback on an OkHttp thread; the Activity captured here may be
        // finished by then, which is why it is checked before any UI work.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { /* silently ignore */ }
            override fun onResponse(call: Call, response: Response) {
                // A missing body ends the callback; an error status also ends it, one line later.
                val body = response.body?.string() ?: return
                if (!response.isSuccessful) return
                try {
                    val json           = JSONObject(body)
                    // A missing or non-numeric versionCode gives 0, which the check below treats
                    // as no update.
                    val serverVersion  = json.optInt("versionCode", 0)
                    val rawDlUrl       = json.optString("downloadUrl", "$updatesHost/download")
                    val downloadUrl    = if (rawDlUrl.startsWith("https://")) rawDlUrl else "$updatesHost/download"
                    // "reason" is read first; "releaseNotes" is the fallback.
                    val releaseNotes = json
                        .optString("reason", json.optString("releaseNotes", "")).trim()

                    // Stops here before reading the installed package, so a bad response never
                    // shows a prompt.
                    if (serverVersion <= 0) return

                    val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                    // longVersionCode keeps the major version in its upper 32 bits; toInt keeps
                    // the lower 32 bits, which are the plain versionCode used by older releases.
                    val currentVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        pInfo.longVersionCode.toInt()
                    else
                        @Suppress("DEPRECATION") pInfo.versionCode

                    // Example: server 42 against installed 41 shows the prompt; 41 or lower does
                    // nothing.
                    if (serverVersion > currentVersion && !activity.isFinishing && !activity.isDestroyed) {
                        // The check and the set sit under one lock so that, when two callbacks
                        // overlap, only the first posts a dialog and the other returns.
                        synchronized(this@UpdateManager) {
                            if (promptShownThisSession) return
                            promptShownThisSession = true
                        }
                        mainHandler.post {
                            // Prefers the Activity that is visible now, since the one that started
                            // the check may have been replaced while the request ran.
                            val hostActivity = com.alvitra.app.SelaApp.currentActivity() ?: activity
                            // Re-verify the Activity is still alive on the main
                            // thread before building the dialog (it may have
                            // finished between the OkHttp callback and this post).
                            if (!hostActivity.isFinishing && !hostActivity.isDestroyed) {
                                // All dialog strings come from this localized context rather than
                                // from the Activity's resources.
                                val localizedCtx = LocaleHelper.localizedContext(hostActivity)
                                val dialogMessage = buildString {
                                    // The heading format takes the server version code; the reason
                                    // section is added only when the server sent non-blank text.
                                    append(localizedCtx.getString(R.string.upd_avail_msg_head_fmt, serverVersion))
                                    // Server reason — one consistent section.
                                    if (releaseNotes.isNotEmpty()) {
                                        append("\n\n").append(localizedCtx.getString(R.string.upd_reason_hdr)).append("\n")
                                        append(releaseNotes)
                                    }
                                    append("\n\n").append(localizedCtx.getString(R.string.upd_inapp_note))
                                }

                                // Accepting starts the download with this response's URL and
                                // version; Later only closes the dialog, and because
                                // promptShownThisSession stays true there is no new prompt in this
                                // session.
                                AlertDialog.Builder(hostActivity)
                                    .setTitle(localizedCtx.getString(R.string.upd_avail_title))
                                    .setMessage(dialogMessage)
                                    .setPositiveButton(localizedCtx.getString(R.string.upd_now_btn)) { _, _ ->
                                        startInAppUpdate(hostActivity, downloadUrl, serverVersion)
                                    }
                                    .setNegativeButton(localizedCtx.getString(R.string.upd_later_btn), null)
                                    .show()
                            }
                        }
                    }
                } catch (e: Exception) { /* silently ignore */ }
            }
        })
    }

    // ── Resume a pending install if the permission was granted meanwhile ─────
    private fun resumePendingInstallIfAny(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // No saved path means no install is waiting for permission.
        val pendingPath = prefs.getString(KEY_PENDING_INSTALL_PATH, null) ?: return
        val file = File(pendingPath)
        // The saved APK may have been deleted by cleanup or by the system, so the stale key is
        // dropped and nothing is installed.
        if (!file.exists()) {
            prefs.edit().remove(KEY_PENDING_INSTALL_PATH).apply()
            return
        }
        // Before API 26 there is no per-app install permission, so the install continues at once;
        // on later versions it waits until the user has granted it.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()) {
            // Permission granted; continue the install flow automatically.
            prefs.edit().remove(KEY_PENDING_INSTALL_PATH).apply()
            // The key is removed first; if permission is missing again, installApk saves the path
            // again, so the wait repeats rather than being lost.
            installApk(context, file)
        }
    }

    // ── Start background download + install ─────────────────────────────────
    fun startInAppUpdate(activity: Activity, downloadUrl: String, versionCode: Int) {
        // A second call does not start another thread; it only shows a new progress dialog, which
        // then receives the running download's updates.
        if (isDownloading) {
            // Already running — just show the progress dialog again if it was dismissed.
            showProgressDialog(activity, versionCode)
            return
        }
        // Set on the calling thread before the worker starts, and cleared by the worker on both
        // success and failure.
        isDownloading = true

        val appCtx = activity.applicationContext

        // ── 1. Prepare destination file (internal storage) ───────────────────
        val updatesDir = File(appCtx.filesDir, "updates")
        if (!updatesDir.exists()) updatesDir.mkdirs()

        // Wipe old updates to save internal storage space
        updatesDir.listFiles()?.forEach { it.delete() }

        // Bytes go to the .part name and are renamed after the full download, so a file named .apk
        // is only ever complete; version 57 gives sela_update_57.apk.part and then
        // sela_update_57.apk.
        val tempFile  = File(updatesDir, "sela_update_${versionCode}.apk.part")
        val finalFile = File(updatesDir, "sela_update_${versionCode}.apk")

        // ── 2. Show progress dialog on the Activity ──────────────────────────
        showProgressDialog(activity, versionCode)

        // ── 3. Notification channel ──────────────────────────────────────────
        ensureNotificationChannel(appCtx)
        // The first notification is indeterminate at 0 because the size is not known until the
        // response arrives.
        updateNotification(appCtx, LocaleHelper.localizedContext(appCtx).getString(R.string.upd_downloading_notif), 0, true)

        // ── 4. Download in background thread ────────────────────────────────
        Thread {
            try {
                val req = Request.Builder().url(downloadUrl).build()
                
                // execute blocks, which is fine on this dedicated thread; use closes the response
                // on both exit paths.
                httpClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")

                    val respBody      = resp.body ?: throw IOException(LocaleHelper.localizedContext(appCtx).getString(R.string.upd_empty_file))
                    // contentLength is -1 when the server sends no length, which selects the
                    // megabytes-only text below.
                    val contentLength = respBody.contentLength()

                    var downloaded = 0L
                    // Starting at 0 makes the first chunk always update the UI.
                    var lastMs     = 0L   // throttle UI updates

                    respBody.byteStream().use { input ->
                        tempFile.outputStream().use { output ->
                            val buf = ByteArray(16 * 1024)
                            while (true) {
                                val r = input.read(buf)
                                if (r == -1) break
                                output.write(buf, 0, r)
                                downloaded += r

                                // Throttle: post UI update max once every 250 ms
                                val now = System.currentTimeMillis()
                                // Only the UI update is skipped here; the chunk has already been
                                // written and counted.
                                if (now - lastMs < 250) continue
                                lastMs = now

                                // Example: 3,145,728 of 10,485,760 bytes gives 314,572,800 /
                                // 10,485,760 = 30 percent; coerceIn keeps a body longer than
                                // announced at 100.
                                val pct = if (contentLength > 0)
                                    (downloaded * 100 / contentLength).toInt().coerceIn(0, 100)
                                else -1

                                // Example: 3,145,728 bytes / 1,048,576 = 3.0 MB; Locale.US keeps a
                                // dot as the decimal mark in every locale.
                                val downloadedMBVal = downloaded / 1_048_576.0
                                val totalMBVal = if (contentLength > 0) contentLength / 1_048_576.0 else 0.0

                                val statusText = if (pct >= 0)
                                    LocaleHelper.localizedContext(appCtx).getString(
                                        R.string.upd_dl_pct_fmt,
                                        pct,
                                        "%.1f".format(Locale.US, downloadedMBVal),
                                        "%.1f".format(Locale.US, totalMBVal)
                                    )
                                else
                                    LocaleHelper.localizedContext(appCtx).getString(
                                        R.string.upd_dl_mb_fmt,
                                        "%.1f".format(Locale.US, downloadedMBVal)
                                    )

                                // Capture final values for lambda
                                val finalPct = pct
                                // These vals are copied into the posted lambda and the
                                // notification call, so both show the same text and percentage.
                                val finalStatusText = statusText

                                // The fields may point to a dismissed dialog's views or be null;
                                // the safe calls make the update harmless in both cases.
                                mainHandler.post {
                                    progressBar?.isIndeterminate = finalPct < 0
                                    if (finalPct >= 0) progressBar?.progress = finalPct
                                    tvProgressStatus?.text = finalStatusText
                                }
                                // With an unknown length the notification shows an indeterminate
                                // bar at 0 instead of a percentage.
                                updateNotification(appCtx, finalStatusText, if (finalPct >= 0) finalPct else 0, finalPct < 0)
                            }
                        }
                    }
                }

                // ── 5. Rename and verify the downloaded file ─────────────────
                if (finalFile.exists()) finalFile.delete()
                // A failed rename or a file under 100,000 bytes counts as a failed save;
                // installApk and installApkViaFileProvider use the same threshold and ignore
                // smaller files.
                if (!tempFile.renameTo(finalFile) || finalFile.length() < 100_000L) {
                    throw IOException(LocaleHelper.localizedContext(appCtx).getString(R.string.upd_save_fail))
                }
                // The package must be this app, signed with the same certificate.
                if (!hasMatchingSignature(appCtx, finalFile)) {
                    // A package-name or certificate mismatch reports the same save-failure
                    // message, and the catch below deletes the file.
                    throw IOException(LocaleHelper.localizedContext(appCtx).getString(R.string.upd_save_fail))
                }

                // Cleared before the install is posted, so the files are no longer guarded and a
                // new download may start.
                isDownloading = false
                // Progress 100 makes the notification no longer ongoing, so the user can swipe it
                // away.
                updateNotification(appCtx, LocaleHelper.localizedContext(appCtx).getString(R.string.upd_done_installing), 100, false)

                // ── 6. Close dialog & install on main thread ─────────────────
                mainHandler.post {
                    // dismiss can throw when the dialog's window is already gone; the exception is
                    // ignored.
                    try { progressDialog?.dismiss() } catch (_: Exception) {}
                    progressDialog = null
                    notifyInApp(appCtx, LocaleHelper.localizedContext(appCtx).getString(R.string.upd_done_toast))
                    // Runs on the main thread because installApk may build a permission dialog.
                    installApk(appCtx, finalFile)
                }

            } catch (e: Exception) {
                // Reached on any failure: HTTP error, missing body, stream error, short file or
                // signature mismatch.
                isDownloading = false
                // Lets a later checkForUpdates in the same session offer the update again.
                promptShownThisSession = false   // allow the prompt again
                tempFile.delete()
                finalFile.delete()
                // Removes the progress notification, since no install will follow.
                cancelNotification(appCtx)
                mainHandler.post {
                    try { progressDialog?.dismiss() } catch (_: Exception) {}
                    progressDialog = null
                    notifyInApp(appCtx, LocaleHelper.localizedContext(appCtx).getString(R.string.upd_dl_err_fmt, e.message ?: ""))
                }
            }
        }.start()
    }

    // ── Compare package name and signing certificates with the installed app ─
    private fun hasMatchingSignature(context: Context, apkFile: File): Boolean {
        val pm = context.packageManager
        return try {
            // From API 28 signing data comes from SigningInfo, which also carries the certificate
            // rotation history.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val flags = PackageManager.GET_SIGNING_CERTIFICATES
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return false
                // The archive must declare this app's own package name, whatever its certificates
                // are.
                if (archive.packageName != context.packageName) return false
                val archiveInfo = archive.signingInfo ?: return false
                val installedInfo = pm.getPackageInfo(context.packageName, flags).signingInfo ?: return false
                // With more than one signer on either side the current signer sets must match
                // exactly; history is not used.
                if (archiveInfo.hasMultipleSigners() || installedInfo.hasMultipleSigners()) {
                    val a: Array<Signature> = archiveInfo.apkContentsSigners ?: return false
                    val b: Array<Signature> = installedInfo.apkContentsSigners ?: return false
                    a.toSet() == b.toSet()
                } else {
                    // With a single signer the check passes when any certificate in the installed
                    // history also appears in the archive's history, so an APK whose rotation
                    // lineage contains the installed certificate passes.
                    val archiveHistory = archiveInfo.signingCertificateHistory ?: return false
                    val installedHistory = installedInfo.signingCertificateHistory ?: return false
                    installedHistory.any { it in archiveHistory }
                }
            } else {
                // Before API 28 the older signatures array is compared instead.
                @Suppress("DEPRECATION")
                val flags = PackageManager.GET_SIGNATURES
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return false
                if (archive.packageName != context.packageName) return false
                @Suppress("DEPRECATION")
                val a: Array<Signature> = archive.signatures ?: return false
                @Suppress("DEPRECATION")
                val b: Array<Signature> = pm.getPackageInfo(context.packageName, flags).signatures ?: return false
                // An empty signatures array never passes, even against an empty installed set.
                a.isNotEmpty() && a.toSet() == b.toSet()
            }
        } catch (_: Exception) {
            // Any exception while reading either package means a mismatch, which the caller treats
            // as a failed download.
            false
        }
    }

    // ── Build & show progress dialog ─────────────────────────────────────────
    private fun showProgressDialog(activity: Activity, versionCode: Int) {
        // Guard against a destroyed Activity (e.g. user closed the screen during download).
        if (activity.isFinishing || activity.isDestroyed) return
        // Only one progress dialog exists at a time; the old one is closed before its views are
        // replaced.
        try { progressDialog?.dismiss() } catch (_: Exception) {}

        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes pixels, so the spacing changes with screen density.
            setPadding(52, 36, 52, 24)
        }

        val tvStatus = TextView(activity).apply {
            text     = LocaleHelper.localizedContext(activity).getString(R.string.upd_prep_fmt, versionCode)
            textSize = 14f
            gravity  = android.view.Gravity.CENTER
            setPadding(0, 0, 0, 24)
        }

        // The horizontal style is needed for percentage progress; it starts indeterminate until
        // the first percentage arrives.
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max             = 100
            progress        = 0
            isIndeterminate = true
        }

        layout.addView(tvStatus)
        layout.addView(bar)

        // The download thread writes to whichever views these fields point to, so only the newest
        // dialog is updated.
        progressBar      = bar
        tvProgressStatus = tvStatus

        // Cancelling or pressing the button only hides the dialog; the download thread and its
        // notification go on.
        progressDialog = AlertDialog.Builder(activity)
            .setTitle(LocaleHelper.localizedContext(activity).getString(R.string.upd_dlg_title))
            .setView(layout)
            .setCancelable(true)
            .setPositiveButton(LocaleHelper.localizedContext(activity).getString(R.string.upd_bg_btn)) { d, _ ->
                d.dismiss()
                // Confirms that the download continues in the background.
                notifyInApp(activity, LocaleHelper.localizedContext(activity).getString(R.string.upd_bg_toast))
            }
            .create()

        progressDialog?.show()
    }

    // ── Open system installer via PackageInstaller ───────────────────────────
    //
    // 1. Installs through a PackageInstaller.Session.
    // 2. The apk path is saved to SharedPreferences before the session starts.
    // 3. Install result is delivered to UpdateInstallStatusReceiver as a BroadcastReceiver.
    // 4. canRequestPackageInstalls() is checked before the session is created.
    // Falls back to installApkViaFileProvider() if the session fails.
    fun installApk(context: Context, apkFile: File) {
        // Missing files and files under 100,000 bytes are ignored without any message.
        if (!apkFile.exists() || apkFile.length() < 100_000L) return
        val appCtx = context.applicationContext

        // ── Step 0: canRequestPackageInstalls check ──────────────────────────
        // Android 8.0+ (API 26) requires the user to explicitly allow this app
        // to install packages. We check first; if not granted, guide the user
        // to Settings. resumePendingInstallIfAny() will re-fire once they return.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Without the permission, no session is created; only the path is saved and the user
            // is asked.
            if (!appCtx.packageManager.canRequestPackageInstalls()) {
                // Persist the path so we can auto-continue when the user returns
                appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_PENDING_INSTALL_PATH, apkFile.absolutePath)
                    .apply()
                
                // The explanation dialog needs a live Activity; without one a toast is shown and
                // the path stays saved for the next resume.
                val act = com.alvitra.app.SelaApp.currentActivity()
                if (act != null && !act.isFinishing && !act.isDestroyed) {
                    val localizedCtx = LocaleHelper.localizedContext(act)
                    AlertDialog.Builder(act)
                        .setTitle(localizedCtx.getString(R.string.upd_perm_title))
                        .setMessage(localizedCtx.getString(R.string.upd_perm_msg))
                        .setPositiveButton(localizedCtx.getString(R.string.upd_enable_now)) { _, _ ->
                            try {
                                // Opens the unknown-sources page for this package; coming back
                                // triggers onActivityResumed, which continues the install.
                                val intent = Intent(
                                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:${appCtx.packageName}")
                                )
                                act.startActivity(intent)
                            } catch (_: Exception) {}
                        }
                        .setNegativeButton(localizedCtx.getString(R.string.upd_later_btn), null)
                        .show()
                } else {
                    val noPerm = LocaleHelper.localizedContext(appCtx).getString(R.string.upd_perm_toast)
                    notifyInApp(appCtx, noPerm)
                }
                // Ends here; the saved KEY_PENDING_INSTALL_PATH is what lets the install continue
                // later.
                return
            }
        }

        // ── Step 1: Save state to SharedPreferences for process death ────────
        appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ACTIVE_APK_PATH, apkFile.absolutePath)
            .apply()

        // ── Step 2: Try PackageInstaller.Session ─────────────────────────────
        var openedSession: PackageInstaller.Session? = null
        // Any failure in the session steps below falls through to the ACTION_VIEW fallback.
        try {
            val pm        = appCtx.packageManager
            val installer = pm.packageInstaller

            // Abandon sessions left over from earlier attempts
            try {
                // Abandons every session this app still owns, so earlier attempts do not pile up.
                installer.mySessions.forEach {
                    try { installer.abandonSession(it.sessionId) } catch (_: Exception) {}
                }
            } catch (_: Exception) {}

            // A full install replaces the whole installed APK with this one.
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // From API 31 this asks for the system confirmation screen rather than a silent
                // update.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
            }

            val sessionId = installer.createSession(params)
            val session   = installer.openSession(sessionId)
            // Tracked so the catch block can abandon a session that was opened but not committed.
            openedSession = session

            // The declared size is the file length, and fsync flushes the data before the stream
            // closes and the session is committed.
            session.openWrite("sela_update", 0, apkFile.length()).use { out ->
                apkFile.inputStream().use { inp -> inp.copyTo(out) }
                session.fsync(out)
            }

            // An explicit intent, so the install result is delivered only to
            // UpdateInstallStatusReceiver.
            val callbackIntent = Intent(appCtx, UpdateInstallStatusReceiver::class.java)
            // From API 31 a PendingIntent must state its mutability; it is mutable here so the
            // installer can add the status extras.
            val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                    PendingIntent.FLAG_MUTABLE
                else
                    0

            // Using the session ID as the request code gives each session its own PendingIntent
            // rather than reusing an earlier one.
            val pendingIntent = PendingIntent.getBroadcast(appCtx, sessionId, callbackIntent, pendingFlags)
            session.commit(pendingIntent.intentSender)
            // Cleared before close, so an error from close cannot abandon a session that has
            // already been committed.
            openedSession = null
            session.close()

            // The download notification is removed once the session is handed to the system.
            cancelNotification(appCtx)

        } catch (e: Exception) {
            // Abandons the open session, then hands the same file to the ACTION_VIEW fallback.
            try { openedSession?.abandon() } catch (_: Exception) {}
            // ── Step 3: Fallback chain ────────────────────────────
            installApkViaFileProvider(appCtx, apkFile)
        }
    }

    // ── Fallback: fire ACTION_VIEW intent directly ───────────────────────────
    fun installApkViaFileProvider(context: Context, apkFile: File): Boolean {
        // The same 100,000-byte floor as installApk; false tells the caller nothing was started.
        if (!apkFile.exists() || apkFile.length() < 100_000L) return false
        val appCtx = context.applicationContext
        return try {
            // The authority must match the FileProvider declared for this package, or
            // getUriForFile throws and the catch shows the error toast.
            val uri = FileProvider.getUriForFile(
                appCtx, "${appCtx.packageName}.fileprovider", apkFile
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK is needed when starting from the application context; the read grant
                // lets the installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val act = com.alvitra.app.SelaApp.currentActivity()
            if (act != null && !act.isFinishing && !act.isDestroyed) {
                act.startActivity(intent)
            } else {
                // start the installer from applicationContext using FLAG_ACTIVITY_NEW_TASK.
                appCtx.startActivity(intent)
            }
            // True only means the installer screen was started, not that the install finished.
            true
        } catch (e: Exception) {
            val toastMsg = LocaleHelper.localizedContext(appCtx).getString(R.string.upd_installer_err)
            notifyInApp(appCtx, toastMsg)
            // Startup failures show a toast and return false.
            false
        }
    }

    // ── Notification helpers ─────────────────────────────────────────────────
    private fun ensureNotificationChannel(context: Context) {
        // Channels exist only from API 26; older versions show the notification without one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created once, so its name stays in the language used at first
            // creation.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    LocaleHelper.localizedContext(context).getString(R.string.upd_channel_name),
                    NotificationManager.IMPORTANCE_LOW
                )
                nm.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Posts or replaces the single download notification; errors are swallowed so progress
     * reporting can never fail the download.
     */
    private fun updateNotification(context: Context, text: String, progress: Int, indeterminate: Boolean) {
        try {
            val nm    = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notif = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(LocaleHelper.localizedContext(context).getString(R.string.upd_dlg_title))
                .setContentText(text)
                .setOngoing(progress < 100)
                .setOnlyAlertOnce(true)
                .setProgress(100, progress, indeterminate)
                .build()
            nm.notify(NOTIF_ID, notif)
        } catch (_: Exception) {}
    }

    private fun cancelNotification(context: Context) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Safe to call when no notification is showing; cancel then does nothing.
            nm.cancel(NOTIF_ID)
        } catch (_: Exception) {}
    }
}
