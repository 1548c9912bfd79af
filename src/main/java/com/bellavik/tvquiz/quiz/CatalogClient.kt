package com.bellavik.tvquiz.quiz

import com.bellavik.tvquiz.model.appJson
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * HTTP client for the Gitee catalog. Keeps the last catalog in memory for `maxAgeMs`
 * (60 seconds by default). Uses plain HttpURLConnection.
 */
class CatalogClient(val url: String = DEFAULT_URL) {
    class DownloadException(message: String) : Exception(message)

    private var cached: Catalog? = null
    private var cachedAt = 0L

    /**
     * Fetch catalog.json, or a cached copy younger than [maxAgeMs]. URLs are pinned to the branch's
     * current commit when that commit can be resolved.
     */
    @Synchronized
    fun catalog(maxAgeMs: Long = 60_000): Catalog {
        val c = cached
        if (c != null && System.currentTimeMillis() - cachedAt < maxAgeMs) return c
        val sha = giteeBranchSha()
        val body = get(pinned(url, sha), 1_048_576).decodeToString()
        val fetched = try {
            appJson.decodeFromString(Catalog.serializer(), body).let { it.copy(baseUrl = pinned(it.baseUrl, sha)) }
        } catch (e: Exception) {
            throw DownloadException("invalid catalog: ${e.message}")
        }
        cached = fetched
        cachedAt = System.currentTimeMillis()
        return fetched
    }

    /** Download one bank and verify its size and SHA-256 against the catalog. */
    fun download(catalog: Catalog, bank: CatalogBank): ByteArray {
        val data = get("${catalog.baseUrl.trimEnd('/')}/${bank.url.trimStart('/')}", BankStore.MAX_ZIP_BYTES)
        if (data.size.toLong() != bank.size) {
            throw DownloadException("size mismatch: got ${data.size}, catalog says ${bank.size}")
        }
        val sha = MessageDigest.getInstance("SHA-256").digest(data)
            .joinToString("") { "%02x".format(it) }
        if (!sha.equals(bank.sha256, ignoreCase = true)) {
            throw DownloadException("sha256 mismatch")
        }
        return data
    }

    /**
     * The catalog root is a mutable branch, but commit object names are immutable. Resolve the
     * current branch tip so that raw URLs can be pinned to that exact commit. Returns null when the
     * URL is not a Gitee raw URL, already names a commit, or the lookup fails.
     */
    private fun giteeBranchSha(): String? {
        val m = GITEE_RAW.matchEntire(url) ?: return null
        val (owner, repo, ref) = m.destructured
        if (SHA.matches(ref)) return null
        return runCatching {
            val body = get("https://gitee.com/api/v5/repos/$owner/$repo/branches/$ref", 256 * 1024).decodeToString()
            val sha = appJson.parseToJsonElement(body).jsonObject["commit"]
                ?.jsonObject?.get("sha")?.jsonPrimitive?.content
            sha?.takeIf { SHA.matches(it) }
        }.getOrNull()
    }

    private fun pinned(u: String, sha: String?): String {
        if (sha == null) return u
        val m = GITEE_RAW_PREFIX.find(u) ?: return u
        return u.replaceRange(m.range, "https://gitee.com/${m.groupValues[1]}/${m.groupValues[2]}/raw/$sha/")
    }

    private fun get(start: String, maxBytes: Int): ByteArray {
        var target = start
        repeat(5) {
            val c = URL(target).openConnection() as HttpURLConnection
            c.instanceFollowRedirects = false // redirects are followed here, at most 5 hops
            c.connectTimeout = 10_000
            c.readTimeout = 20_000
            c.setRequestProperty("User-Agent", "tv-quiz")
            try {
                val code = c.responseCode
                if (code in 300..399) {
                    target = URL(URL(target), c.getHeaderField("Location") ?: throw DownloadException("redirect without location")).toString()
                    return@repeat
                }
                if (code != 200) throw DownloadException("HTTP $code for $target")
                return c.inputStream.use { input ->
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(16_384)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        if (out.size() > maxBytes) throw DownloadException("file too large")
                    }
                    out.toByteArray()
                }
            } finally {
                c.disconnect()
            }
        }
        throw DownloadException("too many redirects")
    }

    companion object {
        const val DEFAULT_URL = "https://gitee.com/example-owner/tv-quiz-banks/raw/main/catalog.json"

        private val GITEE_RAW = Regex("""https://gitee\.com/([^/]+)/([^/]+)/raw/([^/]+)/.+""")
        private val GITEE_RAW_PREFIX = Regex("""^https://gitee\.com/([^/]+)/([^/]+)/raw/[^/]+/""")
        private val SHA = Regex("[0-9a-f]{40}")
    }
}
