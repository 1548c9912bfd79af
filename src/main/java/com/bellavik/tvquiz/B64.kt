package com.bellavik.tvquiz

/** Base64 decoding, by hand.
 *
 * Accepts the standard and the URL-safe alphabet; padding and unknown
 * characters are skipped. */
object B64 {

    private const val ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" +
        "0123456789+/"

    private val INV = IntArray(128) { -1 }.also { inv ->
        for (i in ALPHA.indices) inv[ALPHA[i].code] = i
        // The URL-safe alphabet.
        inv['-'.code] = inv['+'.code]
        inv['_'.code] = inv['/'.code]
    }

    fun decode(s: String): ByteArray {
        val src = s.trim()
        val out = ByteArray(src.length * 3 / 4 + 3)
        var n = 0
        var buf = 0
        var bits = 0
        for (c in src) {
            if (c.code >= 128 || c == '=') continue
            val v = INV[c.code]
            if (v < 0) continue
            buf = (buf shl 6) or v
            bits += 6
            if (bits >= 8) {
                bits -= 8
                out[n++] = ((buf shr bits) and 0xff).toByte()
            }
        }
        return if (n == out.size) out else out.copyOf(n)
    }
}
