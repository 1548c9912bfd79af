/*
 * Checks pasted license text against an embedded public key and reports whether it is bound to
 * this device, valid, expired, or due for renewal. Both status() and install() go through
 * verify(), which turns the signed body into a Payload. They then compare its second-based times
 * with now() in milliseconds. The stored license text and the largest wall time seen are the only
 * persisted state, both kept in Store under two keys.
 */
package com.bellavik.tvquiz

import com.bellavik.tvquiz.model.appJson
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

/**
 * 离线卡密守护。**只验不签**——app 里只有公钥，所以 app 无法伪造许可证。
 * 行为（验签 / 绑定设备 / 有效期 / 防回拨 / 只在新证续期）都在这一处。
 *
 * 时间基准不直接信系统时钟：
 *   - 记见过的最大墙钟时间；now() 取 max(系统时钟, 历史最大值)，回拨被这个最大值封死。
 *   - 装上更新签发的证时，若记录的最大值晚于它的 issuedAt，就把最大值降回 issuedAt。
 */
class LicenseGuard(
    private val publicKey: PublicKey?,
    private val deviceId: String,
    private val store: Store,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** 键值存储的最小抽象。 */
    interface Store {
        /**
         * Returns null when nothing is stored under the key; put also accepts a null value.
         */
        fun get(key: String): String?
        fun put(key: String, value: String?)
    }

    companion object {
        /** 续费窗口提前量：到期前 30 天开始提示。 */
        const val RENEW_BEFORE_DAYS = 30

        private const val KEY_LICENSE = "license"
        /**
         * Holds a decimal string of epoch milliseconds, written by now() and lowered by install().
         */
        private const val KEY_SEEN = "license_seen_time"
        const val DAY_MS = 24 * 60 * 60 * 1000L

        /** 公钥 b64 → PublicKey。坏公钥返回 null。 */
        fun publicKey(base64: String): PublicKey? =
            runCatching {
                KeyFactory.getInstance("EC")
                    .generatePublic(X509EncodedKeySpec(B64.decode(base64.trim())))
            }.getOrNull()
    }

    @Serializable
    data class Payload(
        val typ: String? = null,
        val v: Int = 1,
        val deviceId: String,
        val plan: String = "pro",
        val codeId: Long? = null,
        val owner: Long? = null,
        /** 秒。 */
        val issuedAt: Long,
        /** 秒。 */
        val expiresAt: Long,
    )

    /** 防回拨墙钟：系统时钟与历史最大值中较大者。 */
    fun now(): Long {
        /**
         * A missing or unparseable record counts as 0, so the first call simply trusts the clock.
         */
        val seen = (store.get(KEY_SEEN)?.toLongOrNull() ?: 0L)
        val t = clock()
        if (t > seen) {
            // 别每毫秒都写盘：只在前进超过一分钟时落一次。
            if (t - seen > 60_000L) store.put(KEY_SEEN, t.toString())
            return t
        }
        /**
         * The clock is at or behind the record, so the stored maximum wins and a rolled-back clock
         * cannot lengthen the license.
         */
        return seen
    }

    /** 已存的许可证原文。 */
    fun text(): String? = store.get(KEY_LICENSE)

    fun status(): Status {
        val text = text() ?: return Status(State.NONE)
        val payload = verify(text) ?: return Status(State.INVALID)
        // A correctly signed license for another device reports INVALID, the same as a bad
        // signature.
        if (payload.deviceId != deviceId) return Status(State.INVALID)
        val expiresAtMs = payload.expiresAt * 1000L
        // Despite its name, this value is in milliseconds. For example, 36 hours left gives (36h +
        // 24h − 1 ms) / 24h = 2 days.
        val daysLeft = expiresAtMs - now()
        return when {
            // 向上取整：剩 0.5 天显示「剩 1 天」而非「已过期」。
            // 真正过期是 daysLeft <= 0（此处 else 分支），与这里的显示互不干扰。
            daysLeft > 0 -> Status(State.VALID, expiresAtMs, ((daysLeft + DAY_MS - 1) / DAY_MS).toInt(), payload.plan)
            else -> Status(State.EXPIRED, expiresAtMs, 0, payload.plan)
        }
    }

    fun valid(): Boolean = status().state == State.VALID

    /** 装证结果。非 OK 时旧证保持不变。 */
    enum class Install { OK, BAD_SIGNATURE, OTHER_DEVICE, EXPIRED, OLDER }

    /** 粘贴装证。通过验签 + 绑本机 + 未过期 + 不是更旧的证，才落。 */
    fun install(text: String): Install {
        val payload = verify(text.trim()) ?: return Install.BAD_SIGNATURE
        if (payload.deviceId != deviceId) return Install.OTHER_DEVICE
        // 更旧的证：对比已持有证的终点，旧证别覆盖新证。
        val held = text()?.let { verify(it) }?.takeIf { it.deviceId == deviceId }
        // Equal expiry is not treated as older, so the same license can be installed again.
        if (held != null && held.expiresAt > payload.expiresAt) return Install.OLDER
        if (held == null || payload.issuedAt > held.issuedAt) {
            val seen = store.get(KEY_SEEN)?.toLongOrNull() ?: 0L
            // This runs before the expiry check below, so that check already uses the lowered
            // maximum.
            if (seen > payload.issuedAt * 1000L) store.put(KEY_SEEN, (payload.issuedAt * 1000L).toString())
        }
        if (payload.expiresAt * 1000L <= now()) return Install.EXPIRED
        // The trimmed text is stored, so later verify() calls see exactly what was checked here.
        store.put(KEY_LICENSE, text.trim())
        return Install.OK
    }

    /** 该不该提示续费。VALID 且剩余不足 [RENEW_BEFORE_DAYS] 天，或 EXPIRED 时为 true。 */
    fun renewDue(): Boolean {
        val status = status()
        return when (status.state) {
            // daysLeft is rounded up, so exactly 30 days left is not due and 29 is due.
            State.VALID -> status.daysLeft < RENEW_BEFORE_DAYS
            State.EXPIRED -> true
            else -> false
        }
    }

    /**
     * Returns null on a signature failure, unparseable JSON or a typ field. Device and expiry
     * checks are left to the callers.
     */
    fun verify(text: String): Payload? {
        val body = verifySigned(text, publicKey) ?: return null
        val payload = runCatching {
            appJson.decodeFromString<Payload>(body.decodeToString())
        }.getOrNull() ?: return null
        // 带 typ 的签名载荷不是许可证。
        if (payload.typ != null) return null
        return payload
    }

    /**
     * For NONE and INVALID only state is set: expiresAtMs and daysLeft stay 0 and plan stays null.
     */
    data class Status(
        val state: State,
        val expiresAtMs: Long = 0,
        val daysLeft: Int = 0,
        val plan: String? = null,
    )

    enum class State { NONE, VALID, EXPIRED, INVALID }
}
