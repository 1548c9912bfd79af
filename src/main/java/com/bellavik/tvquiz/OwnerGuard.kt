package com.bellavik.tvquiz

import java.security.PublicKey
import java.security.Signature

/**
 * 验签 <b64(payload)>.<b64(sig)>：通过返回解出的载荷，否则 null（不抛异常）。
 */
fun verifySigned(text: String, key: PublicKey?): ByteArray? {
    if (key == null) return null
    val dot = text.indexOf('.')
    // A missing dot or an empty payload part is rejected before decoding.
    if (dot <= 0) return null
    return try {
        val payload = B64.decode(text.substring(0, dot))
        val sig = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(key)
            update(payload)
        }
        if (sig.verify(B64.decode(text.substring(dot + 1)))) payload else null
    } catch (_: Throwable) {
        null
    }
}
