package com.alvitra.app

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Properties
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {

    private fun signedApk(name: String): Pair<File, X509Certificate> {
        val dir = File(System.getProperty("java.io.tmpdir"), "i21-apk").apply { mkdirs() }
        val ks = File(dir, "$name.p12").apply { delete() }
        val p = ProcessBuilder("keytool", "-genkeypair", "-keystore", ks.path, "-storetype", "PKCS12", "-storepass", "secret1",
            "-alias", "k", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=$name").inheritIO().start()
        check(p.waitFor() == 0)
        val store = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, "secret1".toCharArray()) } }
        val key = store.getKey("k", "secret1".toCharArray()) as PrivateKey
        val chain = store.getCertificateChain("k").toList()
        val props = Properties().apply { javaClass.classLoader.getResourceAsStream("com/android/tools/test_config.properties")!!.use { load(it) } }
        val out = File(dir, "$name.apk")
        ZipFile(props.getProperty("android_resource_apk")).use { z ->
            out.outputStream().use { o ->
                jdk.security.jarsigner.JarSigner.Builder(key, CertificateFactory.getInstance("X.509").generateCertPath(chain))
                    .digestAlgorithm("SHA-256").signatureAlgorithm("SHA256withRSA").signerName("CERT").build().sign(z, o)
            }
        }
        return out to chain[0] as X509Certificate
    }

    @Test
    fun probe() {
        val (apk, cert) = signedApk("release")
        println("APK ${apk.length()}")
        val pm = appContext.packageManager
        for (f in listOf(0, PackageManager.GET_SIGNATURES, PackageManager.GET_SIGNING_CERTIFICATES)) {
            try {
                val info = pm.getPackageArchiveInfo(apk.path, f)
                println("FLAGS $f -> ${info?.packageName} sigs=${info?.signatures?.size} si=${info?.signingInfo} hist=${info?.signingInfo?.signingCertificateHistory?.size}")
            } catch (t: Throwable) { println("FLAGS $f threw $t"); t.printStackTrace(System.out) }
        }
        val si = SigningInfo()
        shadowOf(si).setSignatures(arrayOf(Signature(cert.encoded)))
        shadowOf(pm).getInternalMutablePackageInfo(appContext.packageName).signingInfo = si
        val inst = pm.getPackageInfo(appContext.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        println("INSTALLED si=${inst.signingInfo} hist=${inst.signingInfo?.signingCertificateHistory?.size}")
        println("CANREQ ${pm.canRequestPackageInstalls()}")
    }
}
