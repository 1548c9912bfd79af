/*
 * Runs the app's update path against a loopback server on port 18686 that serves a JSON manifest
 * and a package built with aapt. A paired phone's token is used for every /api/update call;
 * refresh=1 starts a check, and the test then polls until the state leaves downloading and idle.
 * Two manifests that disagree with the package must end in failed with the matching error, a
 * versionCode 17 manifest must yield no offer, and a matching 18 must reach ready. Two POSTs then
 * ask for the unknown-sources permission and hand the installer a content URI.
 */
package com.bellavik.tvquiz

import android.content.Intent
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update, against a vendor server on loopback (-Dtvquiz.server in pom.xml). */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val tv = TvApp()

    /**
     * Destroys the QuizService and MainActivity that TvApp started, after each test.
     */
    @After fun close() = tv.close()

    /** A real package made with aapt, as the vendor's build would be. */
    private fun apk(code: Int): ByteArray {
        val dir = kotlin.io.path.createTempDirectory().toFile()
        File(dir, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="com.bellavik.tvquiz" android:versionCode="$code" android:versionName="0.$code"><application/></manifest>""")
        // Needs aapt on the PATH and the framework resources at this path; a nonzero exit fails
        // the test below.
        val p = ProcessBuilder("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$dir/out.apk").inheritIO().start()
        assertEquals(0, p.waitFor())
        return File(dir, "out.apk").readBytes()
    }

    /**
     * sha defaults to the package itself, so the digest matches unless other bytes are passed;
     * each digest byte becomes two lowercase hex digits, e.g. 10 as "0a".
     */
    private fun manifest(apk: ByteArray, code: Int = 18, sha: ByteArray = apk) = """{"versionCode":$code,"versionName":"0.$code",
        "url":"http://127.0.0.1:18686/download/tvquiz-$code.apk","size":${apk.size},"notes":"n",
        "sha256":"${MessageDigest.getInstance("SHA-256").digest(sha).joinToString("") { "%02x".format(it) }}"}""".toByteArray()

    /**
     * At most 100 polls 100 ms apart, about 10 seconds; returns the first reply whose state is
     * neither downloading nor idle, e.g. failed or ready.
     */
    private fun waitWhileDownloading(token: String): TvApp.Reply {
        repeat(100) {
            val r = tv.api("GET", "/api/update", token = token)
            if (r["state"] != "downloading" && r["state"] != "idle") return r
            Thread.sleep(100)
        }
        error("download did not end")
    }

    /** Updater keeps the first context for the JVM's life, so the whole update runs in one test. */
    @Test fun onlyANewerBuildThatMatchesItsManifestIsDownloadedAndHandedToTheInstaller() {
        val token = tv.pair()
        val apk = apk(18)
        // The first manifest hashes the package plus one byte; the second gives size and hash of
        // the package minus its last byte, while the server always sends the whole package.
        for ((json, error) in listOf(
            manifest(apk, sha = apk + 1) to "download sha256 mismatch",
            manifest(apk.copyOf(apk.size - 1)) to "download size mismatch",
        )) {
            // Each case gets its own server on the same port, stopped in finally so the next can
            // bind it.
            val server = serve(18686, mapOf("/download/tvquiz.json" to json, "/download/tvquiz-18.apk" to apk))
            try {
                tv.api("GET", "/api/update?refresh=1", token = token)
                val r = waitWhileDownloading(token)
                assertEquals("failed", r["state"])
                assertEquals(error, r["error"])
            } finally {
                server.stop(0)
            }
        }
        // Serves only a versionCode 17 manifest, no package.
        val older = serve(18686, mapOf("/download/tvquiz.json" to manifest(apk, code = 17)))
        try {
            assertNull("the same build is not offered", Updater.check())
            assertNull("an offer the server withdrew is dropped", Updater.latest())
        } finally {
            older.stop(0)
        }
        val server = serve(18686, mapOf("/download/tvquiz.json" to manifest(apk), "/download/tvquiz-18.apk" to apk))
        try {
            val checked = tv.api("GET", "/api/update?refresh=1", token = token)
            assertEquals("18", checked.json["latest"]!!.jsonObject["versionCode"]!!.jsonPrimitive.content)
            assertEquals("ready", waitWhileDownloading(token)["state"])

            // The first POST stops at permission and opens the settings page; once installs may be
            // requested, the second reaches confirm.
            assertEquals("permission", tv.api("POST", "/api/update", "{}", token)["state"])
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, tv.started()!!.action)
            shadowOf(tv.app.packageManager).setCanRequestPackageInstalls(true)
            assertEquals("confirm", tv.api("POST", "/api/update", "{}", token)["state"])
            val install = tv.started()!!
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("content://com.bellavik.tvquiz.apk/tvquiz-18.apk", install.data.toString())
            // The bytes the installer would read through the content URI must equal the served
            // package.
            assertTrue(apk.contentEquals(tv.app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }))
        } finally {
            server.stop(0)
        }
    }
}
