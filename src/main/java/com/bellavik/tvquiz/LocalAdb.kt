package com.bellavik.tvquiz

import android.content.Context
import android.util.Base64
import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec

/**
 * Minimal local ADB client for a device that is its own host. Connects over the loopback
 * network-debugging port, authenticates with a stored adbkey (the TV asks for confirmation the
 * first time), and runs shell commands through it.
 *
 * Deliberately small: one session, sequential commands.
 */
object LocalAdb {

    class AdbException(message: String) : Exception(message)

    // Command words are their ASCII names read as little-endian Ints.
    private const val A_CNXN = 0x4E584E43
    private const val A_AUTH = 0x48545541
    private const val A_OPEN = 0x4E45504F
    private const val A_OKAY = 0x59414B4F
    private const val A_CLSE = 0x45534C43
    private const val A_WRTE = 0x45545257
    private const val VERSION = 0x01000000
    private const val MAX_DATA = 4096
    private const val PORT = 5555
    private const val AUTH_TOKEN = 1
    private const val AUTH_SIGNATURE = 2
    private const val AUTH_RSAPUBLICKEY = 3

    // DER prefix that makes an ADB AUTH signature; the padding before it is filled with 0xFF.
    private val SHA1_PREFIX = byteArrayOf(
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14,
    )

    private lateinit var keyFile: File

    /**
     * Must run before shell(), or the lateinit keyFile throws.
     */
    fun init(context: Context) { keyFile = File(context.applicationContext.filesDir, "adbkey.pk8") }

    /** Runs [cmd] and returns its stdout. [confirmMs] is how long to wait for the TV's first-time
     *  pairing confirmation (only needed once per key). */
    @Synchronized
    fun shell(cmd: String, confirmMs: Int = 60_000): String {
        Socket().use { s ->
            try { s.connect(InetSocketAddress("127.0.0.1", PORT), 3000) }
            catch (e: Exception) { throw AdbException("network debugging is off") }
            s.soTimeout = 15_000
            val input = DataInputStream(s.getInputStream())
            val out = s.getOutputStream()

            // Handshake. The first TOKEN is answered with a signature; if another TOKEN follows, our
            // public key is sent instead, and from then on the TV is waiting on a human.
            send(out, A_CNXN, VERSION, MAX_DATA, "host::features=\u0000".toByteArray())
            var sentKey = false
            var sentSig = false
            while (true) {
                val p = try { read(input) } catch (e: SocketTimeoutException) {
                    throw AdbException(if (sentKey) "not allowed on the TV in time" else "no answer")
                }
                when (p.cmd) {
                    A_CNXN -> break   // connected — paired before, or allowed just now
                    A_AUTH -> if (p.arg0 == AUTH_TOKEN) {
                        val key = key()
                        if (!sentSig) { send(out, A_AUTH, AUTH_SIGNATURE, 0, sign(key, p.data)); sentSig = true }
                        else if (!sentKey) {
                            send(out, A_AUTH, AUTH_RSAPUBLICKEY, 0, (publicKey(key) + "\u0000").toByteArray())
                            sentKey = true
                            // Switch to the long wait only once a human has to answer.
                            s.soTimeout = confirmMs
                            L.i("adb: waiting for the parent to allow this app on the TV")
                        } else throw AdbException("denied on the TV")
                    }
                }
            }
            s.soTimeout = 30_000

            send(out, A_OPEN, 1, 0, "shell:$cmd\u0000".toByteArray())
            val result = StringBuilder()
            while (true) {
                // Any read failure, timeout included, ends the output and returns what arrived so
                // far.
                val p = try { read(input) } catch (e: Exception) { break }
                when (p.cmd) {
                    A_WRTE -> {
                        result.append(String(p.data))
                        // OKAY acknowledges each WRTE back to the sender's id in arg0; the stream
                        // sends no more until it arrives.
                        send(out, A_OKAY, 1, p.arg0)
                    }
                    A_CLSE -> break
                }
            }
            return result.toString()
        }
    }

    // --- packets ---

    private class Packet(val cmd: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    /** Every header field crosses the wire little-endian. */
    private fun send(out: OutputStream, cmd: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
        val b = ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.size)
        var sum = 0; for (x in data) sum += x.toInt() and 0xFF   // unsigned byte sum, i32-truncated
        b.putInt(sum).putInt(cmd.inv())                          // magic = cmd ^ 0xffffffff
        b.put(data)
        out.write(b.array()); out.flush()
    }

    private fun read(input: DataInputStream): Packet {
        val h = ByteArray(24); input.readFully(h)
        val b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN)
        val cmd = b.int; val a0 = b.int; val a1 = b.int; val len = b.int
        // Caps the allocation at 1 MiB so a garbled length cannot exhaust memory.
        if (len < 0 || len > 1 shl 20) throw AdbException("bad packet")
        val data = ByteArray(len); input.readFully(data)
        return Packet(cmd, a0, a1, data)
    }

    // --- adbkey ---

    private fun key(): RSAPrivateCrtKey {
        // The return leaves key() directly; an unreadable or corrupt file falls through and is
        // replaced by a new key, which the TV must allow again.
        if (keyFile.isFile) runCatching {
            return KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes())) as RSAPrivateCrtKey
        }
        val kp = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        keyFile.writeBytes(kp.private.encoded)
        L.i("adb: new key")
        return kp.private as RSAPrivateCrtKey
    }

    private fun sign(k: RSAPrivateCrtKey, token: ByteArray): ByteArray {
        val len = 256
        val t = SHA1_PREFIX + token
        val em = ByteArray(len)
        // PKCS#1 v1.5 type 1 block: 00 01 FF…FF 00 prefix+token. em[0] stays zero.
        em[1] = 1
        // The loop stops one short, so the byte before t stays 00 as the separator. With a 20-byte
        // token t is 35 bytes: FF fills 2..219, 220 stays 0, t fills 221..255.
        for (i in 2 until len - t.size - 1) em[i] = 0xFF.toByte()
        System.arraycopy(t, 0, em, len - t.size, t.size)
        // Raw private-key exponentiation; the token is used as the digest itself and is not hashed
        // again.
        val sig = BigInteger(1, em).modPow(k.privateExponent, k.modulus).toByteArray()
        // toByteArray() may add a sign byte or drop leading zeros; the wire wants exactly 256
        val out = ByteArray(len)
        // A 257-byte result drops its leading sign byte; a 255-byte one lands at offset 1 behind a
        // zero.
        System.arraycopy(sig, maxOf(0, sig.size - len), out, maxOf(0, len - sig.size),
            minOf(len, sig.size))
        return out
    }

    private fun publicKey(k: RSAPrivateCrtKey): String {
        val n = k.modulus
        val words = 64  // 2048-bit modulus in 32-bit words
        // 4 for the word count, 4 for n0inv, 256 each for n and rr, 4 for the exponent: 524 bytes.
        val b = ByteBuffer.allocate(8 + 2 * 4 * words + 4).order(ByteOrder.LITTLE_ENDIAN)
        val two32 = BigInteger.ONE.shiftLeft(32)
        // n0inv is -1/n mod 2^32, the Montgomery constant for the lowest 32-bit word of the
        // modulus.
        val n0inv = two32.subtract(n.mod(two32).modInverse(two32)).mod(two32)
        // rr is R² mod n with R = 2^2048, so the device can enter Montgomery form without its own
        // division.
        val rr = BigInteger.ONE.shiftLeft(4096).mod(n)
        b.putInt(words).putInt(n0inv.toInt())
        for (i in 0 until words) b.putInt(n.shiftRight(i * 32).mod(two32).toInt())
        for (i in 0 until words) b.putInt(rr.shiftRight(i * 32).mod(two32).toInt())
        b.putInt(k.publicExponent.toInt())
        return Base64.encodeToString(b.array(), Base64.NO_WRAP) + " tvquiz@tv"
    }
}
