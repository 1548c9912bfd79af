/*
 * Tests question banks through the LAN API. It covers importing JSON or zipped banks, listing,
 * fetching, sampling and deleting them, and installing from a catalog served on loopback port
 * 18687 with size and SHA-256 checks. It also checks which source a child's first quiz question
 * comes from. Each test pairs one phone and reuses its token. The init block enters a promo code
 * first, because the free edition refuses the bank endpoints.
 */
package com.bellavik.tvquiz

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Banks, the catalog (served on loopback here) and the question makers behind a quiz. */
@RunWith(RobolectricTestRunner::class)
class BankTest {
    private val tv = TvApp()
    private val token = tv.pair()

    /**
     * Runs after tv and token exist, since property initialisers and init blocks run in
     * declaration order.
     */
    init {
        tv.api("POST", "/api/promo", """{"code":"666888"}""", token)
    }

    @After fun close() = tv.close()

    /**
     * Two questions, so importing this bank reports count 2.
     */
    private val questions = """{"id":"quiz1","name":"Q","questions":[
        {"id":"a","text":"1+1?","options":["2","3"],"answer":0},{"id":"b","text":"2+2?","options":["4","5"],"answer":0}]}"""
    /**
     * A chars bank with one K3 character, two G1 and one G2, each with pinyin, a word and three
     * alt readings.
     */
    private val chars = """{"id":"chars1","name":"C","kind":"chars","chars":[
        {"c":"山","py":"shān","words":["大山"],"alt":["sān","shàn","sháng"],"grade":"K3"},
        {"c":"水","py":"shuǐ","words":["喝水"],"alt":["suǐ","shuí","shuì"],"grade":"G1","term":1},
        {"c":"火","py":"huǒ","words":["火车"],"alt":["huō","fǒ","huò"],"grade":"G1"},
        {"c":"木","py":"mù","words":["木头"],"alt":["mū","nù","mǔ"],"grade":"G2"}]}"""

    /**
     * Builds an in-memory zip with one entry per name/bytes pair.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b) } }
    }.toByteArray()

    /**
     * Points the catalog at the loopback server the catalog test starts, and replaces the children
     * list.
     */
    private fun config(child: String) =
        tv.api("PUT", "/api/config", """{"catalogUrl":"http://127.0.0.1:18687/catalog.json","children":[$child]}""", token)

    @Test fun banksAreImportedListedSampledAndDeletedUnlessInUse() {
        assertEquals("2", tv.api("POST", "/api/banks", questions, token)["count"])
        val pic = """{"id":"pics","name":"P","questions":[{"id":"p","text":"?","image":"img/p.png","options":["a","b"],"answer":1}]}"""
        // A plain JSON bank that refers to an image is refused. The same bank zipped together with
        // img/p.png is accepted.
        assertEquals(400, tv.api("POST", "/api/banks", pic, token).code)
        val zipped = zip("bank.json" to pic.toByteArray(), "img/p.png" to byteArrayOf(1, 2))
        assertEquals("pics", tv.api("POST", "/api/banks", token = token, bytes = zipped)["id"])
        assertEquals(listOf("pics", "quiz1"), tv.api("GET", "/api/banks", token = token).let {
            kotlinx.serialization.json.Json.parseToJsonElement(it.body).jsonArray.map { b -> b.jsonObject["id"]!!.jsonPrimitive.content } })
        // The stored bank comes back exactly as uploaded.
        assertEquals(questions, tv.api("GET", "/api/banks/quiz1", token = token).body)
        // A bank with an id containing a space and an empty name is rejected.
        assertEquals(400, tv.api("POST", "/api/banks", """{"id":"bad id","name":""}""", token).code)

        tv.api("POST", "/api/banks", chars, token)
        config("""{"id":"a","name":"A","age":5,"grade":"K3","bankIds":["chars1"]}""")
        val samples = kotlinx.serialization.json.Json.parseToJsonElement(
            tv.api("GET", "/api/banks/chars1/samples?child=a&n=5", token = token).body).jsonArray
        // Five samples come from a single K3 character, so the same character repeats.
        assertEquals(5, samples.size)
        assertTrue("a K3 child gets K3 characters only", samples.all { it.jsonObject["text"]!!.jsonPrimitive.content.startsWith("山") })
        // chars1 is in use by child a, so deleting it is refused with 409.
        assertEquals(409, tv.api("DELETE", "/api/banks/chars1", token = token).code)
        assertEquals(200, tv.api("DELETE", "/api/banks/quiz1", token = token).code)
        // An id with a dot gets 404.
        assertEquals(404, tv.api("DELETE", "/api/banks/bad.id", token = token).code)
        assertEquals(404, tv.api("GET", "/api/banks/quiz1/samples", token = token).code)
    }

    @Test fun catalogBanksArePreviewedAndInstalledOnlyWhenSizeAndSha256Match() {
        val files = mapOf("/b/quiz1.json" to questions.toByteArray(), "/b/chars1.json" to chars.toByteArray())
        // Builds one catalog entry. size comes from the real file and url is relative to baseUrl.
        // sha256 is the lowercase hex digest of sha, which is the file itself unless overridden.
        fun entry(id: String, path: String, sha: ByteArray = files.getValue(path)) = """{"id":"$id","name":"$id","version":3,
            "size":${files.getValue(path).size},"url":"/${path.substringAfterLast('/')}",
            "sha256":"${MessageDigest.getInstance("SHA-256").digest(sha).joinToString("") { "%02x".format(it) }}"}"""
        // chars1's entry hashes a single zero byte instead of its file, so its download can never
        // verify.
        val catalog = """{"baseUrl":"http://127.0.0.1:18687/b/","banks":[${entry("quiz1", "/b/quiz1.json")},
            ${entry("chars1", "/b/chars1.json", sha = byteArrayOf(0))}]}"""
        val server = serve(18687, files + ("/catalog.json" to catalog.toByteArray()))
        try {
            config("""{"id":"a","name":"A","age":7}""")
            // refresh=1 fetches the catalog from the server, and the entries keep catalog order.
            val listed = tv.api("GET", "/api/catalog?refresh=1", token = token).json["banks"]!!.jsonArray
            assertEquals(listOf("quiz1", "chars1"), listed.map { it.jsonObject["id"]!!.jsonPrimitive.content })
            assertEquals(questions, tv.api("GET", "/api/catalog/quiz1", token = token).body)
            assertEquals("2", tv.api("POST", "/api/banks/install", """{"id":"quiz1"}""", token)["count"])
            val installed = tv.api("GET", "/api/catalog", token = token).json["banks"]!!.jsonArray[0].jsonObject
            assertEquals("1", installed["installedVersion"]!!.jsonPrimitive.content)   // the bank's own version
            assertEquals("3", installed["version"]!!.jsonPrimitive.content)
            // The size matches but the hash does not, so the install fails with this message.
            assertEquals("download failed: sha256 mismatch", tv.api("POST", "/api/banks/install", """{"id":"chars1"}""", token)["error"])
            assertEquals(404, tv.api("POST", "/api/banks/install", """{"id":"none"}""", token).code)
        } finally {
            server.stop(0)
        }
        // With the server stopped, a refresh can't fetch the catalog and answers 503.
        assertEquals(503, tv.api("GET", "/api/catalog?refresh=1", token = token).code)
    }

    @Test fun quizQuestionsComeFromTheChildsSources() {
        tv.api("POST", "/api/banks", questions, token)
        // Each child setup is paired with the source its first question must come from: an
        // imported bank, word, explicit math, and math when nothing is set.
        for ((child, source) in listOf(
            """{"id":"a","name":"A","age":7,"bankIds":["quiz1"]}""" to "quiz1",
            """{"id":"a","name":"A","age":7,"word":{"level":"L2"}}""" to "word",
            """{"id":"a","name":"A","age":7,"math":{"ops":["COUNT"],"max":5}}""" to "math",
            """{"id":"a","name":"A","age":7}""" to "math",
        )) {
            assertEquals(200, config(child).code)
            Engine.startSession("remote")
            assertEquals(child, source, Engine.currentItem()!!.question.source)
            // Switching off and on again ends the session before the next round.
            Engine.setEnabled(false); Engine.setEnabled(true)
        }
    }
}
