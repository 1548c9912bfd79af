/*
 * Tests auto-off end to end against a small adbd written here. Adbd listens on loopback 5555 and
 * answers the CNXN/AUTH handshake. It records which public keys it accepted and how many logins
 * passed by signature, then runs one shell command per connection and logs it. The tests poll
 * AutoOff.adb until it leaves "pending". They check success: the key is sent once, later logins
 * are signed, and the sleep key event is issued. They also check the error texts when no adbd
 * listens or new keys are refused.
 */
package com.bellavik.tvquiz

import java.io.DataInputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.Collections
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Auto-off through LocalAdb, against an adbd on 127.0.0.1:5555 that the test runs. */
@RunWith(RobolectricTestRunner::class)
class AdbTest {
    /**
     * lateinit because each test creates TvApp itself, and the first test does so only after its
     * Adbd is listening.
     */
    private lateinit var tv: TvApp

    @After fun close() = tv.close()

    /** adbd's side of the handshake: a new key is allowed when sent (if [allowNew]), then signatures must match. */
    private class Adbd(val allowNew: Boolean = true) : AutoCloseable {
        private val server = ServerSocket(5555, 5, InetAddress.getByName("127.0.0.1"))
        // Synchronized lists, because the accept thread fills them and the test thread reads them.
        val keys = Collections.synchronizedList(mutableListOf<PublicKey>())
        val commands = Collections.synchronizedList(mutableListOf<String>())
        @Volatile var bySignature = 0

        // Daemon accept loop. Each connection runs one session and is closed by use. Any exception
        // is swallowed, and the loop ends only once the server socket is closed.
        init { thread(isDaemon = true) { while (true) runCatching { server.accept().use(::session) }.onFailure { if (server.isClosed) return@thread } } }

        override fun close() = server.close()

        private fun send(out: OutputStream, cmd: String, a0: Int, a1: Int, data: ByteArray = ByteArray(0)) {
            // The four ASCII letters, read as a little-endian int, form the command word. The
            // header also carries the data length, the byte sum of the data and the bitwise
            // inverse of the command.
            val c = ByteBuffer.wrap(cmd.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).int
            out.write(ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN).putInt(c).putInt(a0).putInt(a1)
                .putInt(data.size).putInt(data.sumOf { it.toInt() and 0xFF }).putInt(c.inv()).put(data).array())
        }

        // Reads the 24-byte header but keeps only arg0 and the data length; the command, arg1,
        // checksum and magic are skipped. Callers therefore get AUTH's type, or OPEN's local id,
        // in the first slot, and the middle slot is always 0.
        private fun read(input: DataInputStream): Triple<Int, Int, ByteArray> {
            val h = ByteBuffer.wrap(ByteArray(24).also(input::readFully)).order(ByteOrder.LITTLE_ENDIAN)
            h.int; val a0 = h.int; h.int
            return Triple(a0, 0, ByteArray(h.int).also(input::readFully))
        }

        private fun key(blob: ByteArray): PublicKey {
            // The text before the first space is Base64 of a little-endian struct: a word count,
            // one skipped word, the modulus as that many 32-bit words, as many more skipped words,
            // then the exponent.
            val b = ByteBuffer.wrap(Base64.getDecoder().decode(blob.decodeToString().substringBefore(' '))).order(ByteOrder.LITTLE_ENDIAN)
            val words = b.int; b.int
            // ORs each unsigned word shifted by 32·i, lowest word first. For example, words [1, 2]
            // give 1 | (2 << 32).
            val n = (0 until words).fold(BigInteger.ZERO) { acc, i -> acc.or(BigInteger.valueOf(b.int.toLong() and 0xFFFFFFFFL).shiftLeft(32 * i)) }
            repeat(words) { b.int }
            return KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(n, BigInteger.valueOf(b.int.toLong())))
        }

        private fun signed(k: PublicKey, token: ByteArray, sig: ByteArray) = runCatching {
            // NONEwithRSA hashes nothing, so the signature must cover exactly SHA1_PREFIX followed
            // by the 20-byte token. Any verify error counts as false.
            Signature.getInstance("NONEwithRSA").apply { initVerify(k); update(SHA1_PREFIX + token) }.verify(sig)
        }.getOrDefault(false)

        private fun session(s: Socket) {
            val input = DataInputStream(s.getInputStream()); val out = s.getOutputStream()
            read(input)                                    // CNXN
            // arg0 1 on AUTH marks a token the client must sign.
            var token = Random.nextBytes(20)
            send(out, "AUTH", 1, 0, token)
            while (true) {
                val (type, _, data) = read(input)
                // Type 2 is a signature, accepted if any stored key verifies it. Type 3 is a
                // public key, stored and accepted only when allowNew is set. Anything else gets a
                // fresh token, so a refusing adbd keeps asking until the client drops the
                // connection.
                if (type == 2 && keys.any { signed(it, token, data) }) { bySignature++; break }
                if (type == 3 && allowNew) { keys += key(data); break }
                token = Random.nextBytes(20)
                send(out, "AUTH", 1, 0, token)
            }
            // Connection accepted: version 0x01000000, max payload 4096 and a device banner.
            send(out, "CNXN", 0x01000000, 4096, "device::\u0000".toByteArray())
            val (local, _, open) = read(input)
            // The OPEN payload is a NUL-terminated service name. The shell: prefix is stripped
            // before the command is logged.
            val cmd = open.decodeToString().trimEnd('\u0000').removePrefix("shell:")
            commands += cmd
            // 7 is this side's fixed stream id, and local echoes the client's id.
            send(out, "OKAY", 7, local)
            // Only echo commands produce output, and the client must OKAY it before the stream is
            // closed.
            if (cmd.startsWith("echo ")) {
                send(out, "WRTE", 7, local, (cmd.removePrefix("echo ") + "\n").toByteArray())
                read(input)                                // OKAY
            }
            send(out, "CLSE", 7, local)
        }

        companion object {
            val SHA1_PREFIX = byteArrayOf(0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14)
        }
    }

    private fun settledAdb(): String {
        // Polls up to 200 × 50 ms = 10 s and returns whatever state it has reached by then.
        repeat(200) { if (AutoOff.adb != "pending") return AutoOff.adb; Thread.sleep(50) }
        return AutoOff.adb
    }

    @Test fun autoOffChecksTheAdbShellAndFiresItsActionThroughIt() {
        Adbd().use { adbd ->
            tv = TvApp()
            settledAdb()                                   // the service's own check at start, if still unknown
            val token = tv.pair()
            // Two rounds: the first connection sends the public key, and the second must pass by
            // signature alone.
            repeat(2) {
                val st = tv.api("POST", "/api/autooff", """{"enabled":true,"action":"SLEEP","retry":"true"}""", token)
                assertEquals("SLEEP", st.json["autoOff"]!!.jsonObject["action"]!!.jsonPrimitive.content)
                assertEquals("ok", settledAdb())
            }
            assertEquals("the key is sent once", 1, adbd.keys.size)
            assertTrue("later connections pass by signature", adbd.bySignature >= 1)
            // Action names are case-sensitive, so lowercase sleep is rejected.
            assertEquals(400, tv.api("POST", "/api/autooff", """{"enabled":true,"action":"sleep"}""", token).code)

            var failed: String? = null
            AutoOff.fire { failed = it }
            // Waits up to 100 × 50 ms for the command log to move from the earlier echo ok check
            // to the fired action.
            repeat(100) { if (adbd.commands.last() == "echo ok") Thread.sleep(50) }
            assertEquals("input keyevent KEYCODE_SLEEP", adbd.commands.last())
            // The failure callback must not have been called.
            assertEquals(null, failed)
        }
    }

    @Test fun adbShellReportsWhyItCannotRun() {
        tv = TvApp()
        settledAdb()
        // With no adbd listening, shell fails with a readable message.
        val e = runCatching { LocalAdb.shell("echo ok") }.exceptionOrNull()
        assertEquals("network debugging is off", e?.message)
        Adbd(allowNew = false).use {
            // With allowNew=false the key is never accepted, so the handshake never finishes and
            // no command is logged.
            val denied = runCatching { LocalAdb.shell("echo ok", 2_000) }.exceptionOrNull()
            assertEquals("denied on the TV", denied?.message)
            assertTrue(it.commands.isEmpty())
        }
        val token = tv.pair()
        tv.api("POST", "/api/autooff", """{"enabled":true,"action":"OFF","retry":"true"}""", token)
        // After the refusing adbd is closed, the retried check fails the same way and the message
        // is prefixed with failed:.
        assertEquals("failed: network debugging is off", settledAdb())
    }
}
