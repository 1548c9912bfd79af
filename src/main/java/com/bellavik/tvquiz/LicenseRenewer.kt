/*
 * Renews the license in the background: maybeRenew proceeds only when no renewal is running,
 * Engine says one is due and the last attempt is at least six hours old, then renewNow posts the
 * device ID and old license text and installs the returned license only when the reply's code is
 * 200.
 */
package com.bellavik.tvquiz

import com.bellavik.tvquiz.model.appJson
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Swaps a license that is about to lapse for a fresh one from the server.
 *
 * One attempt every [RETRY_MS] while renewal is due.
 */
object LicenseRenewer {

    private const val RETRY_MS = 6 * 60 * 60 * 1000L

    @Volatile private var running = false

    fun maybeRenew() {
        if (running) return
        if (!Engine.license.renewDue()) return
        val now = System.currentTimeMillis()
        val last = Engine.lastRenewAttempt()
        // A last attempt two hours ago gives 7,200,000 ms, inside 0 until 21,600,000, so this
        // returns; a last attempt in the future gives a negative difference, so an attempt goes
        // ahead.
        if (now - last in 0 until RETRY_MS) return
        // Stored before the request starts, so a failed or refused attempt still waits the full
        // interval.
        Engine.setLastRenewAttempt(now)
        running = true
        thread(isDaemon = true, name = "license-renew") {
            try { renewNow() } finally { running = false }
        }
    }

    private fun renewNow() {
        val old = Engine.license.text() ?: return
        val body = buildJsonObject {
            put("deviceId", Engine.deviceId)
            put("license", old)
        }.toString()
        val url = "${BuildConfig.LICENSE_SERVER.trimEnd('/')}/api/v1/tvq/renew"
        val raw = try {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            c.outputStream.use { it.write(body.toByteArray()) }
            // Non-2xx replies are read from the error stream, so the server's message can still be
            // logged below.
            val text = (if (c.responseCode in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            c.disconnect()
            text
        } catch (e: Exception) {
            L.w("license renew failed ($url)", e); return
        }
        // On any failure the old license stays installed.
        try {
            val o = appJson.parseToJsonElement(raw).jsonObject
            val code = o["code"]?.jsonPrimitive?.int
            val fresh = o["data"]?.jsonObject?.get("license")?.jsonPrimitive?.content
            if (code != 200 || fresh == null) {
                val msg = o["msg"]?.jsonPrimitive?.content ?: raw.take(200)
                L.w("license renew refused: $msg")
                return
            }
            L.i("license renewed: ${Engine.installLicense(fresh)}")
        } catch (e: Exception) {
            L.w("license renew failed ($url)", e)
        }
    }
}
