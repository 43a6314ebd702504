package com.alvitra.app

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Duration
import java.util.Properties
import java.util.jar.JarFile
import java.util.zip.ZipFile

/**
 * The app updates itself, and actions made while the server is unreachable are queued and
 * OfflineSyncWorker sends them later, run from sign-in and the home screen against the stand-in server.
 *
 * The update APK the server serves is written here: the app's own aapt output (target/aapt/resources.ap_, named by
 * Robolectric's test_config.properties: the binary AndroidManifest.xml of com.alvitra.app and its resources), signed
 * with a JAR (APK v1) signature by the JDK's JarSigner with an RSA key that keytool makes. The installed app's
 * certificate is the host's part: set in Robolectric's package manager. A second copy is signed with another key.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en", shadows = [BackgroundJobsTest.HostApkVerifier::class])
class BackgroundJobsTest {

    /**
     * The host's check of an APK's signers, which Robolectric lacks (its parser collects no certificates): the package
     * name through the platform's parser, the signers through the JDK's check of the JAR signature, read from the file
     * the app asks about. A file that is unsigned, partly signed or altered after signing has no signers.
     */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    class HostApkVerifier : ShadowApplicationPackageManager() {
        @Implementation
        override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
            val info = super.getPackageArchiveInfo(archiveFilePath, 0) ?: return null
            if (flags and PackageManager.GET_SIGNING_CERTIFICATES == 0) return info
            val signers = try {
                JarFile(archiveFilePath, true).use { jar ->
                    jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { e ->
                        jar.getInputStream(e).use { it.readAllBytes() }   // the digests are checked while reading
                        e.codeSigners?.map { it.signerCertPath.certificates[0] }?.toSet().orEmpty()
                    }.distinct().singleOrNull().orEmpty()
                }
            } catch (e: SecurityException) { emptySet() }
            if (signers.isNotEmpty()) info.signingInfo = signingInfo(signers.map { it as X509Certificate })
            return info
        }
    }

    companion object {
        private val dir by lazy { Files.createTempDirectory("update-apk").toFile() }
        /** The release APK and the certificate it is signed with. */
        val release by lazy { signedApk("release") }
        val otherKey by lazy { signedApk("other") }

        fun signingInfo(certs: List<X509Certificate>) =
            SigningInfo().also { shadowOf(it).setSignatures(certs.map { c -> Signature(c.encoded) }.toTypedArray()) }

        private fun signedApk(name: String): Pair<File, X509Certificate> {
            val ks = File(dir, "$name.p12")
            val p = ProcessBuilder("keytool", "-genkeypair", "-keystore", ks.path, "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", "k", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=Sela $name").inheritIO().start()
            check(p.waitFor() == 0) { "keytool failed" }
            val store = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, "secret".toCharArray()) } }
            val chain = store.getCertificateChain("k").toList()
            val props = Properties().apply {
                BackgroundJobsTest::class.java.classLoader.getResourceAsStream("com/android/tools/test_config.properties")!!.use { load(it) }
            }
            val apk = File(dir, "$name.apk")
            ZipFile(props.getProperty("android_resource_apk")).use { z ->
                apk.outputStream().use { out ->
                    jdk.security.jarsigner.JarSigner.Builder(store.getKey("k", "secret".toCharArray()) as PrivateKey,
                        CertificateFactory.getInstance("X.509").generateCertPath(chain))
                        .digestAlgorithm("SHA-256").signatureAlgorithm("SHA256withRSA").signerName("CERT").build().sign(z, out)
                }
            }
            return apk to chain[0] as X509Certificate
        }
    }

    private val pm get() = appContext.packageManager
    private val installer get() = pm.packageInstaller
    private val wm get() = WorkManager.getInstance(appContext)

    @Before
    fun setUp() {
        startFresh()
        GuestAuthHelper.isGuestSession = false
        AndroidxStartup.runInitializationProvider()
        UpdateManager.promptShownThisSession = false
        network(false)
        // The host: the installed app is signed with the release key; the user allows installs from the app.
        shadowOf(pm).getInternalMutablePackageInfo(appContext.packageName).signingInfo = signingInfo(listOf(release.second))
        shadowOf(pm).setCanRequestPackageInstalls(true)
    }

    @After
    fun tearDown() {
        SelaWebSocketManager.disconnect()
        TestServer.call("POST", "/_test/update", "{}")
    }

    // ── The app as a user meets it ──────────────────────────────────────────────

    /** Signs Omar in (as the login screen stores it) and opens home the way MainActivity does. */
    private fun home(): ActivityController<HomeActivity> {
        TestServer.signIn("omar@example.com", "Omar12345")
        LocaleHelper.setRegisteredUserLang(appContext, "en")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val c = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        waitUntil(what = "the feed") { c.get().posts.any { it.id == 1 } }
        return c
    }

    /** What the update check announces: this APK as versionCode [version]. */
    private fun offer(apk: File, version: Int) = TestServer.call("POST", "/_test/update", """{"apk":"${apk.path}","version":$version}""")

    private fun down(on: Boolean) = TestServer.call("POST", "/_test/down", """{"down":$on}""")

    /** The device's network as WorkManager and the app see it: connected and validated, or lost. */
    private fun network(on: Boolean) {
        val cm = appContext.getSystemService(ConnectivityManager::class.java)
        val state = if (on) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name),
            ConnectivityManager.TYPE_MOBILE, 0, true, state))
        val net = cm.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        if (on) listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED).forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(net, caps)
        shadowOf(cm).networkCallbacks.toList().forEach { if (on) it.onCapabilitiesChanged(net, caps) else it.onLost(net) }
    }

    private fun toast(text: String) = waitUntil(what = "toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

    /** Lets answers that may be on their way arrive. */
    private fun settle(ms: Long = 1500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private fun dialog(title: String): AlertDialog {
        waitUntil(what = "dialog \"$title\"") { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == title } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun nextStarted(a: HomeActivity, action: String): Intent {
        var found: Intent? = null
        waitUntil(what = "start of $action") {
            while (found == null) { val i = shadowOf(a).nextStartedActivity ?: break; if (i.action == action) found = i }
            found != null
        }
        return found!!
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun updates(a: HomeActivity) = File(a.filesDir, "updates").list().orEmpty().toList()

    /** The installer (the host) reports on the session through the PendingIntent the app gave it. */
    private fun installerReports(sessionId: Int, status: Int, confirm: Intent? = null) {
        val pi = PendingIntent.getBroadcast(appContext, sessionId, Intent(appContext, UpdateInstallStatusReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
        pi.send(appContext, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun HomeActivity.banner() = (rv.holder(0) as? PostsAdapter.OfflineBannerViewHolder)?.tvMessage?.text?.toString()

    private fun serverPost(id: Int) = TestServer.json("GET", "/api/posts/$id?user_id=2").getJSONObject("post")
    private fun comments(postId: Int) = TestServer.json("GET", "/api/posts/$postId/comments?user_id=1").getJSONArray("comments")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("content") } }
    private fun newestPost() = TestServer.json("GET", "/api/posts?user_id=2").getJSONArray("posts").getJSONObject(0).getString("content")

    private fun pending() = OfflineStore.getPendingActions(appContext)
    private fun sync() = runBlocking { OfflineStore.syncPendingActions(appContext) }
    private fun syncWork() = wm.getWorkInfosForUniqueWork("sela_offline_sync_work").get().single()

    // ── Self-update ──────────────────────────────────────────────────────

    @Test
    fun homeFindsANewerVersionDownloadsItChecksItsSignerAndHandsItToTheInstaller() {
        offer(release.first, 2)
        val a = home().get()
        val d = dialog(a.getString(R.string.upd_avail_title))
        assertTrue(shadowOf(d).message.startsWith(a.getString(R.string.upd_avail_msg_head_fmt, 2)))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toast(a.getString(R.string.upd_done_toast))
        val apk = File(a.filesDir, "updates/sela_update_2.apk")
        assertArrayEquals(release.first.readBytes(), apk.readBytes())
        val session = installer.allSessions.single()

        // The installer asks the user to confirm (the app shows its screen), then reports the update installed.
        installerReports(session.sessionId, PackageInstaller.STATUS_PENDING_USER_ACTION, Intent("android.content.pm.action.CONFIRM_INSTALL"))
        nextStarted(a, "android.content.pm.action.CONFIRM_INSTALL")
        installerReports(session.sessionId, PackageInstaller.STATUS_SUCCESS)
        toast(a.getString(R.string.upd_installed_ok))
        assertEquals(emptyList<String>(), updates(a))
    }

    @Test
    fun noPromptUnlessNewer_laterDownloadsNothing_failedOrWronglySignedDownloadsAreRefusedWithTheirMessage() {
        offer(release.first, 1)                       // the installed app is versionCode 1
        val a = home().get()
        settle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        offer(release.first, 2)
        UpdateManager.checkForUpdates(a)
        dialog(a.getString(R.string.upd_avail_title)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle(500)
        assertEquals(emptyList<String>(), updates(a))

        // A new session; the server has lost the file: the download fails with the HTTP status.
        UpdateManager.promptShownThisSession = false
        offer(File(release.first.parentFile, "gone.apk"), 2)
        UpdateManager.checkForUpdates(a)
        dialog(a.getString(R.string.upd_avail_title)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toast(a.getString(R.string.upd_dl_err_fmt, "HTTP 404"))
        assertEquals(emptyList<String>(), updates(a))

        // A failed download lets the prompt come again: an APK signed with another key is refused and deleted.
        offer(otherKey.first, 2)
        UpdateManager.checkForUpdates(a)
        dialog(a.getString(R.string.upd_avail_title)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toast(a.getString(R.string.upd_dl_err_fmt, a.getString(R.string.upd_save_fail)))
        assertEquals(emptyList<String>(), updates(a))
        assertTrue(installer.allSessions.isEmpty())
    }

    @Test
    fun withoutTheInstallPermissionTheUserIsSentToSettingsAndTheInstallGoesOnWhenTheyComeBack() {
        shadowOf(pm).setCanRequestPackageInstalls(false)
        offer(release.first, 2)
        val c = home()
        val a = c.get()
        dialog(a.getString(R.string.upd_avail_title)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        dialog(a.getString(R.string.upd_perm_title)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("package:com.alvitra.app", nextStarted(a, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).dataString)
        assertTrue(installer.allSessions.isEmpty())

        // The user allows it in Settings and returns to the app.
        c.pause()
        shadowOf(pm).setCanRequestPackageInstalls(true)
        c.resume()
        assertEquals(1, installer.allSessions.size)
        assertEquals(listOf("sela_update_2.apk"), updates(a))
    }

    // ── The offline queue and OfflineSyncWorker ──────────────────────────

    @Test
    fun aLikeACommentAndAPostMadeWhileTheServerIsDownWaitAndTheWorkerSendsThemInOrder() {
        val c = home()
        val a = c.get()
        down(true)
        a.row(4).btnLike.performClick()
        waitUntil(what = "queued like") { pending().size == 1 }

        a.row(4).btnComments.performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val send = sheet.findViewById<View>(R.id.btnSheetSendComment)!!
        send.performClick()                                                 // nothing written: nothing queued
        settle(300)
        assertEquals(1, pending().size)
        sheet.findViewById<EditText>(R.id.etSheetCommentInput)!!.setText("Sent from the plane")
        send.performClick()
        toast(a.getString(R.string.pd_comment_queued))
        sheet.dismiss()

        (a.rv.holder(a.adapter.itemCount - a.posts.size - 1) as PostsAdapter.ComposerViewHolder).btnComposer.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val composer = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        views(composer.window!!.decorView).filterIsInstance<EditText>()
            .first { it.hint == a.getString(R.string.composer_whats_on_mind) }.setText("Written offline")
        composer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toast(a.getString(R.string.composer_offline_queued))

        assertEquals(listOf("LIKE", "COMMENT", "CREATE_POST"), pending().map { it.type })
        assertEquals(a.getString(R.string.offline_banner_pending), a.banner())
        assertEquals(WorkInfo.State.ENQUEUED, syncWork().state)              // waiting for a network

        // The user leaves the app; the server and the network come back: the worker sends the queue.
        c.pause().stop()
        down(false)
        network(true)
        waitUntil(what = "worker done") { syncWork().state == WorkInfo.State.SUCCEEDED }
        assertTrue(pending().isEmpty())
        assertEquals(1, serverPost(4).getInt("likes_count"))
        assertTrue("Sent from the plane" in comments(4))
        assertEquals("Written offline", newestPost())
        // Sara was told of the like before the comment.
        val notes = TestServer.json("GET", "/api/notifications/1?limit=2").getJSONArray("notifications")
        assertEquals(listOf("comment", "like"), (0 until 2).map { notes.getJSONObject(it).getString("type") })

        // Back in the app, the feed is reloaded once the watcher finds the server: the banner is gone.
        c.restart().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
        waitUntil(what = "feed reloaded") { a.posts.first().content == "Written offline" && a.banner() == null }
    }

    @Test
    fun theQueueKeepsItsOrderStopsAtAServerDownCodeAndDropsWhatTheServerRefuses() {
        TestServer.signIn("sara@example.com", "Sara12345")
        assertEquals(0, sync())                                             // an empty queue sends nothing
        OfflineStore.enqueueComment(appContext, 1, 2, "first")
        OfflineStore.enqueueComment(appContext, 1, 999, "on a post that is gone")
        OfflineStore.enqueueLikeToggle(appContext, 1, 3)
        OfflineStore.enqueueComment(appContext, 1, 2, "second")
        OfflineStore.enqueuePost(appContext, 1, "queued post")

        // Two requests go through, the third meets a short outage (503): the replay stops there.
        TestServer.call("POST", "/_test/down", """{"after":2,"count":1}""")
        assertEquals(1, sync())
        assertEquals(listOf("LIKE", "COMMENT", "CREATE_POST"), pending().map { it.type })
        assertEquals(listOf("first"), comments(2).filter { it == "first" || it == "second" })

        // The server is back: the rest goes out in order; the comment the server refused (404) was dropped.
        assertEquals(3, sync())
        assertTrue(pending().isEmpty())
        assertEquals(listOf("first", "second"), comments(2).filter { it == "first" || it == "second" })
        assertEquals(1, serverPost(3).getInt("likes_count"))
        assertEquals("queued post", newestPost())
    }

    @Test
    fun logoutDropsTheQueueSoTheWaitingWorkerSendsNothing() {
        val a = home().get()
        down(true)
        a.row(4).btnLike.performClick()
        waitUntil(what = "queued like") { pending().size == 1 }
        a.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.nav_logout, 0)
        assertTrue(pending().isEmpty())

        down(false)
        network(true)
        waitUntil(what = "worker done") { syncWork().state == WorkInfo.State.SUCCEEDED }
        assertEquals(0, serverPost(4).getInt("likes_count"))
    }
}
