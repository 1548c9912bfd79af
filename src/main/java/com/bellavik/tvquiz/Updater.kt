/*
 * Self-updater: init() must run first because every other member goes through the application
 * context it stores. maybeCheck() limits how often check() runs and starts it on a daemon thread.
 * check() keeps the server's raw JSON in preferences only when it offers a newer build to this
 * device, and latest() parses and filters that JSON again on each call. download() fetches and
 * verifies the apk on another daemon thread. install() either asks for permission, opens the
 * installer, or sets installWhenReady so that maybeInstallNow() opens it after the download
 * finishes. The UI reads the volatile state, progress and error fields, which these threads write.
 */
package com.bellavik.tvquiz

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.concurrent.thread

/**
 * Self-updates without the Google Play flow:
 *
 *  - at most once per [CHECK_MS]: one GET of the server's `tvquiz.json`; only a newer version
 *    that is offered to THIS device counts, anything else is handled like an up-to-date answer;
 *  - if a newer version is offered: quietly download the apk in the background, verify size,
 *    SHA-256, package name and version code, and park it in the cache;
 *  - [install] opens the system install screen with the ready file;
 *  - while the per-app "Install unknown apps" switch is off, [install] opens its settings page
 *    instead.
 */
object Updater {

    /**
     * Usual path is IDLE, then DOWNLOADING, READY and CONFIRM once the install screen has opened.
     * PERMISSION is set while the install switch is off. FAILED is set only through fail(), which
     * also fills error.
     */
    enum class State { IDLE, DOWNLOADING, READY, PERMISSION, CONFIRM, FAILED }

    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private const val CHECK_MS = 6L * 60 * 60 * 1000 // 最多 6 小时查一次
    private const val PREF_INFO = "update_info"  // 远端最新 JSON（原文）
    private const val PREF_CHECK_AT = "update_check_at"

    /**
     * Any use before init() throws UninitializedPropertyAccessException, including the lazy prefs.
     */
    private lateinit var app: Context
    private val prefs: SharedPreferences by lazy { app.getSharedPreferences("updater", Context.MODE_PRIVATE) }
    /**
     * Stops maybeCheck() from starting a second check thread. It is cleared in that thread's
     * finally block.
     */
    @Volatile
    private var checking = false
    /**
     * Set by install() while the apk is not ready yet. maybeInstallNow() uses it once, and a
     * failed download clears it.
     */
    @Volatile
    private var installWhenReady = false

    // 由后台检查 / 下载线程写入
    @Volatile
    var state: State = State.IDLE
        private set
    @Volatile
    var progress = 0        // 0..100
        private set
    @Volatile
    var error: String? = null
        private set

    /** Idempotent. */
    fun init(context: Context) {
        // Later calls return here, so the context from the first call is kept.
        if (::app.isInitialized) return
        app = context.applicationContext
        // runCatching swallows any failure while installer sessions are listed or abandoned.
        runCatching { // 抛掉本应用遗留的安装 session
            val installer = app.packageManager.packageInstaller
            installer.mySessions.forEach { installer.abandonSession(it.sessionId) }
        }
    }

    /**
     * Returns null if no JSON is stored, if parsing fails, if the version is not newer, or if the
     * update is not offered to this device. Example: installed code 41 and stored code 42 offered
     * to this device returns the info.
     */
    fun latest(): UpdateInfo? = prefs.getString(PREF_INFO, null)
        ?.let { UpdateInfo.parse(it) }
        ?.takeIf { it.versionCode > BuildConfig.VERSION_CODE && it.offeredTo(Engine.deviceId) }
    /**
     * Returns 0 if no check has ever run, which makes since very large in maybeCheck(), so a check
     * starts.
     */
    fun checkedAt() = prefs.getLong(PREF_CHECK_AT, 0)

    /** CHECK_MS 内查过就不再查，只在空闲且已有可用更新时补下载；否则在后台线程查一次。 */
    fun maybeCheck() {
        if (checking) return
        val since = System.currentTimeMillis() - checkedAt()
        // since 为负（手调过时钟）不能当成“最近刚查过”一直跳过
        if (since in 0..<CHECK_MS) {
            if (state == State.IDLE && latest() != null) download() // 已有可用更新但还没下载，补下
            return
        }
        // Set before the thread starts, so a call made right after this one returns early.
        checking = true
        thread(isDaemon = true, name = "update-check") {
            // Exceptions are dropped here because check() already logs network failures.
            try { check() } catch (_: Exception) { } finally { checking = false }
        }
    }

    /** Throws on network errors; returns the newer build's info if one is offered (and stores it), else null. */
    @Throws(IOException::class)
    fun check(): UpdateInfo? {
        val base = BuildConfig.UPDATE_URL
        // Uses & when the base URL already has a query string, and ? otherwise.
        val url = base + (if (base.contains("?")) "&" else "?") +
                "d=${Engine.deviceId}&v=${BuildConfig.VERSION_NAME}"
        // The time is stored before the request, so a failed request also starts the 6-hour
        // window.
        prefs.edit().putLong(PREF_CHECK_AT, System.currentTimeMillis()).apply()
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 15_000; useCaches = false
        }
        val json = try {
            // error() throws IllegalStateException, which the catch below logs and rethrows.
            if (c.responseCode != 200) error("HTTP ${c.responseCode}")
            c.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) { L.w("update check failed ($url)", e); throw e } finally { c.disconnect() }

        val info = UpdateInfo.parse(json) ?: error("bad tvquiz.json")
        if (info.versionCode <= BuildConfig.VERSION_CODE) {
            L.i("update check: up to date (${BuildConfig.VERSION_NAME}, server ${info.versionName})")
            // 服务器回落到已安装版本时，存下的新版 JSON 和缓存的 apk 都作废
            prefs.edit().remove(PREF_INFO).apply()
            apkDir().listFiles()?.forEach { it.delete() }
            // A running download is left alone to finish on its own thread.
            if (state != State.DOWNLOADING) state = State.IDLE
            return null
        }
        if (!info.offeredTo(Engine.deviceId)) {
            // 不存 JSON，和“已是最新”同样处理
            prefs.edit().remove(PREF_INFO).apply()
            L.i("update check: ${info.versionName} (code ${info.versionCode}) is gray, not offered to this TV")
            apkDir().listFiles()?.forEach { it.delete() }
            if (state != State.DOWNLOADING) state = State.IDLE
            return null
        }
        // The raw text is stored so that latest() rebuilds this same info later.
        prefs.edit().putString(PREF_INFO, json).apply()
        L.i("update check: ${info.versionName} (code ${info.versionCode}) available")
        // In READY, CONFIRM, DOWNLOADING or PERMISSION, no new download is started.
        if (state == State.IDLE || state == State.FAILED) download()
        return info
    }

    /**
     * 更新入口：每次都从头重判一遍。缺安装权限就打开对应设置页；apk 还没就绪就开始下载，
     * 并记住“一就绪就把安装页拉起来”；否则直接打开系统安装页。
     */
    fun install() {
        // With no offered update, install() does nothing and error is left as it is.
        val info = latest() ?: return
        error = null
        when {
            Build.VERSION.SDK_INT >= 26 -> {
                if (!app.packageManager.canRequestPackageInstalls()) {
                    state = State.PERMISSION
                    openUnknownSourcesSettings()
                    return
                }
            }
            // Before API 26 there is one global switch. A missing setting reads as 1, which counts
            // as allowed.
            Settings.Secure.getInt(app.contentResolver, "install_non_market_apps", 1) == 0 -> {
                state = State.PERMISSION
                openUnknownSourcesSettings()
                return
            }
        }
        // readyApk() hashes the file again on every call.
        val apk = readyApk(info) ?: run {
            installWhenReady = true
            download() // 就绪后由 maybeInstallNow() 打开安装页
            return
        }
        openInstaller(apk)
    }

    // ----- download & verify & install-intent -----

    // 下载的 apk 放在 cacheDir/update 下
    private fun apkDir() = File(app.cacheDir, "update").apply { mkdirs() }
    /**
     * The version code is in the file name, so a file for another version never counts as ready.
     */
    private fun apkFile(info: UpdateInfo) = File(apkDir(), "tvquiz-${info.versionCode}.apk")

    private fun readyApk(info: UpdateInfo): File? {
        val f = apkFile(info)
        // size + SHA-256 = the exact file we approved, not "some file that exists"
        return f.takeIf { f.length() == info.size && sha256(f).equals(info.sha256, true) }
    }

    /**
     * Synchronized so that checking downloading and then setting it happens as one step when the
     * check thread and the UI both call here.
     */
    @Synchronized
    private fun download() {
        val info = latest() ?: return
        if (downloading) return
        // An already verified file skips the network and, if install() is waiting, opens the
        // installer.
        readyApk(info)?.let { state = State.READY; maybeInstallNow(it); return } // 已有，别重下
        downloading = true
        state = State.DOWNLOADING; progress = 0; error = null
        thread(isDaemon = true, name = "update-download") {
            try {
                val apk = fetch(info)
                state = State.READY
                L.i("update ${info.versionName} downloaded and checked")
                maybeInstallNow(apk)
            } catch (e: Exception) {
                L.w("update download failed", e)
                installWhenReady = false // 失败后不再自动打开安装页
                fail(e.message ?: e.toString())
            } finally { downloading = false }
        }
    }

    /** install() 等过下载的话，apk 一就绪就打开安装页。 */
    private fun maybeInstallNow(apk: File) {
        if (!installWhenReady) return
        installWhenReady = false
        openInstaller(apk)
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun fetch(info: UpdateInfo): File {
        // Also deletes a ready apk of an older version, so only one apk is kept.
        apkDir().listFiles()?.forEach { it.delete() } // 失败的残件 / 旧版本都在这
        val part = File(apkDir(), "download.part")
        val conn = (URL(info.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 30_000; useCaches = false
        }
        try {
            if (conn.responseCode != 200) error("download HTTP ${conn.responseCode}")
            val md = MessageDigest.getInstance("SHA-256")
            var done = 0L
            conn.inputStream.use { input ->
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        // 超出声明大小立刻停，不必写完再比对摘要
                        if ((done + n) > info.size) error("download size mismatch")
                        out.write(buf, 0, n)
                        md.update(buf, 0, n)
                        done += n
                        // Example: 500 of 2000 bytes gives 25.
                        progress = (done * 100 / info.size).toInt()
                    }
                }
            }
            // Catches a stream that ends before the declared size.
            if (done != info.size) error("download size mismatch")
            if (!md.digest().hex().equals(info.sha256, true)) error("download sha256 mismatch")
        } finally { conn.disconnect() }

        // Even a verified file must describe the exact intended app/version before install UI.
        val parsed = app.packageManager.getPackageArchiveInfo(part.path, 0)
            ?: error("not an apk")
        // longVersionCode exists only from API 28. Earlier versions use the int code.
        val code = if (Build.VERSION.SDK_INT >= 28) parsed.longVersionCode else parsed.versionCode.toLong()
        if (parsed.packageName != app.packageName || code != info.versionCode.toLong())
            error("apk is ${parsed.packageName} $code, expected ${info.versionCode}")

        val apk = apkFile(info)
        // The file only gets its final name after every check has passed.
        if (!part.renameTo(apk)) error("cannot save the apk")
        return apk
    }

    private fun openInstaller(apk: File) {
        try {
            app.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(
                        Uri.parse("content://${app.packageName}.apk/${apk.name}"),
                        ApkProvider.MIME,
                    )
                    .addFlags(
                        // 非 Activity 上下文必须带 NEW_TASK；GRANT_READ 让系统安装器读到这次 URI
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    ),
            )
            // Set only after startActivity returns, so the user may still cancel on that screen.
            state = State.CONFIRM
            L.i("update: install screen opened for ${apk.name}")
        } catch (e: Exception) {
            L.w("update: cannot open the install screen", e)
            fail("cannot open the install screen: $e")
        }
    }

    private fun openUnknownSourcesSettings() {
        val pkg = Uri.parse("package:${app.packageName}")
        // The first intent that starts returns at once. If both fail, the failures are only logged
        // and state stays PERMISSION.
        listOf( // try the direct page, then the broad one
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(pkg),
            Intent(Settings.ACTION_SECURITY_SETTINGS),
        ).forEach {
            try {
                app.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            } catch (e: Exception) { L.w("cannot open ${it.action}", e) }
        }
    }

    @Volatile
    private var downloading = false

    /**
     * Sets both fields that the UI reads when showing a failure.
     */
    private fun fail(msg: String) { error = msg; state = State.FAILED }

    /**
     * Reads the file in 64 KiB chunks and returns lowercase hex, 64 characters for SHA-256.
     */
    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { i ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = i.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return md.digest().hex()
    }

    /**
     * Each byte becomes exactly two hex digits. For example, -1 gives "ff" and 10 gives "0a".
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
}
