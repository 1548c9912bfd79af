/*
 * Decides which phones may control this TV, with no network access. The TV hands out short-lived
 * single-use nonces; a phone returns a ticket signed with the private key matching publicKey that
 * carries one of them. verify checks the ECDSA signature, the ticket type and version, and this
 * deviceId, then consumes the nonce. On success, pair or login calls issue, which creates a random
 * bearer secret, stores only its SHA-256 and returns the plaintext once; phone(token) later maps
 * that token back to a Phone. Nonces live only in memory, while owners and phones are a single
 * JSON record in the injected Store, reloaded by each method that reads it.
 */
package com.bellavik.tvquiz

import com.bellavik.tvquiz.model.appJson
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import kotlinx.serialization.Serializable

/**
 * 验签 <b64(payload)>.<b64(sig)>：通过返回解出的载荷，否则 null（不抛异常）。
 */
fun verifySigned(text: String, key: PublicKey?): ByteArray? {
    // Splits at the first '.', so ".abc" (dot at index 0) and text without a dot both return null
    // before any decoding.
    if (key == null) return null
    val dot = text.indexOf('.')
    if (dot <= 0) return null
    return try {
        val payload = B64.decode(text.substring(0, dot))
        val sig = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(key)
            update(payload)
        }
        // The signature part is everything after the first dot. Bad encoding, an unsupported key
        // or a failed check all end as null.
        if (sig.verify(B64.decode(text.substring(dot + 1)))) payload else null
    } catch (_: Throwable) {
        null
    }
}

/**
 * TV 侧的准入逻辑（纯逻辑、无网络）：
 *  - 持有公钥，校验一次性 ticket（签名 + 绑定本机 deviceId + 未用过的 nonce）；
 *  - 维护已绑定手机设备（sha256(secret)→uid）；
 *  - 已绑定手机清单的增删查、nonce/ticket 新鲜度与防重放。
 *
 * 公开方法均 @Synchronized：pair/login/revoke 等读改写不丢更新。
 * 存储经 [Store] 注入。
 */
class OwnerGuard(
    private val publicKey: PublicKey?,
    private val deviceId: String,
    private val store: Store,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val random: SecureRandom = SecureRandom(),
) {
    /** 拥有本机的主人（可多人）；role 默认 ROLE_OWNER。 */
    @Serializable data class Owner(val uid: Long, val addedAt: Long, val role: String = ROLE_OWNER)

    /** 已绑定手机（bearer token 明文只在颁发时返回一次；库只存 sha256(secret)→uid）。 */
    @Serializable data class Phone(
        val id: String,
        val hash: String,
        val uid: Long,
        val name: String,
        val createdAt: Long,
        val lastUsedAt: Long,
    )

    /** 校验结果。 */
    enum class Check { OK, BAD_TICKET, OTHER_TV, BAD_NONCE, NOT_OWNER }
    // token and uid are filled in only by issue; every failure Result carries just the Check.
    data class Result(val check: Check, val token: String? = null, val uid: Long? = null)

    // nonce 防重放缓存（内存，重启清空；TTL 内的重放由此拒）。插入有最小间隔。
    private val nonces = LinkedHashMap<String, Long>()
    // Time of the last issued nonce; starting at 0 lets the first call pass the gap check.
    private var lastNonceAt = 0L

    /** 发一次性 nonce（最小间隔 + 总上限）。间隔内再次请求返回 null。 */
    @Synchronized
    fun nonce(): String? {
        val now = clock()
        // With lastNonceAt=10_000, now=10_500 returns null. If the clock moved backwards
        // (now=9_000), the second condition fails and a nonce is issued instead of blocking.
        if (now - lastNonceAt < NONCE_MIN_GAP_MS && now >= lastNonceAt) return null
        lastNonceAt = now
        // Expired entries are pruned before the cap check, so they don't push out live nonces.
        pruneNonces(now)
        // 超出上限时按插入顺序丢最老的 nonce。
        while (nonces.size >= MAX_NONCES) nonces.remove(nonces.keys.first())
        // 16 random bytes become a 32-character lowercase hex nonce.
        val b = ByteArray(16).also(random::nextBytes); val n = b.hex()
        nonces[n] = now
        return n
    }

    private fun pruneNonces(now: Long) {
        // Drops entries older than the TTL or stamped in the future. For example, at now=200_000
        // an entry from 70_000 is 130_000 ms old and is removed.
        nonces.entries.removeAll { now - it.value > NONCE_TTL_MS || now < it.value }
    }

    @Serializable
    private data class Ticket(val typ: String, val v: Int, val uid: Long, val deviceId: String, val nonce: String, val iat: Long = 0)

    /** 验签(绑定本机) + 消费 nonce。返回校验结果与 uid（失败时 uid 为 null）。 */
    private fun verify(ticket: String?): Pair<Check, Long?> {
        /**
         * A null ticket and a failed signature both map to BAD_TICKET.
         */
        val bytes = ticket?.let { verifySigned(it, publicKey) } ?: return Check.BAD_TICKET to null
        val t = runCatching { appJson.decodeFromString(Ticket.serializer(), bytes.decodeToString()) }
            .getOrNull() ?: return Check.BAD_TICKET to null
        if (t.typ != TICKET_TYPE || t.v != 1) return Check.BAD_TICKET to null
        if (t.deviceId != deviceId) return Check.OTHER_TV to null  // 别的电视签的，拒
        val now = clock()
        pruneNonces(now)
        /**
         * remove returns null for a nonce that was never issued, was pruned just above, or was
         * already used; removing it is what makes each nonce single-use.
         */
        if (nonces.remove(t.nonce) == null) return Check.BAD_NONCE to null  // 防重放／无 nonce
        return Check.OK to t.uid
    }

    /** 配对：ticket 须绑定本机、nonce 未用过；uid 不在主人名单时加入，随后颁发 token。 */
    @Synchronized
    fun pair(ticket: String?, phoneName: String): Result {
        val (check, uid) = verify(ticket)
        if (check != Check.OK) return Result(check)
        // check==OK 时 uid 必非空；smart cast 不跨元组解析，故显式非空断言。
        val saved = load()
        // An existing owner keeps its original addedAt; a new owner is stamped with the current
        // clock.
        val owners = if (saved.owners.any { o -> o.uid == uid }) saved.owners else saved.owners + Owner(uid!!, clock())
        return issue(saved.copy(owners = owners), uid!!, phoneName)
    }

    /** 本机配对：以 LOCAL_UID 作为主人（未在名单时加入），随后颁发 token。 */
    @Synchronized
    fun pairLocal(phoneName: String): Result {
        val saved = load()
        // Performs no ticket or nonce check; it adds LOCAL_UID as an owner on first use and issues
        // a token for it.
        val owners = if (saved.owners.any { it.uid == LOCAL_UID }) saved.owners
            else saved.owners + Owner(LOCAL_UID, clock())
        return issue(saved.copy(owners = owners), LOCAL_UID, phoneName)
    }

    /** 持久化内容：主人名单与已绑定手机。主人只由 pair/pairLocal 加入，login 从不增主人。 */
    @Serializable private data class Saved(val owners: List<Owner> = emptyList(), val phones: List<Phone> = emptyList())
    // Key-value persistence; this class only ever uses the key owners_v1.
    interface Store { fun get(key: String): String?; fun put(key: String, value: String?) }

    /** 登录：ticket 校验通过且 uid 已在主人名单时颁发 token；不新增主人。 */
    @Synchronized
    fun login(ticket: String?, phoneName: String): Result {
        val (check, uid) = verify(ticket)
        if (check != Check.OK) return Result(check)
        val saved = load()
        // The ticket and nonce have already been consumed when this rejects, so a NOT_OWNER ticket
        // cannot be retried.
        if (saved.owners.none { it.uid == uid }) return Result(Check.NOT_OWNER)
        return issue(saved, uid!!, phoneName)
    }

    /** 为 uid 颁发新 token：保留最近使用的 MAX_PHONES-1 台手机，再加入新手机。明文 token 只在此返回，库只存 hash。 */
    private fun issue(saved: Saved, uid: Long, phoneName: String): Result {
        // The secret is 16 random bytes (32 hex chars) and becomes the bearer token; the id is 4
        // bytes (8 hex chars) and is used by removePhone.
        val now = clock(); val secret = ByteArray(16).also(random::nextBytes).hex(); val id = ByteArray(4).also(random::nextBytes).hex()
        val hash = sha256(secret); val name = phoneName.take(32)
        val phone = Phone(id, hash, uid, name, now, now)
        // The cap is shared across all owners. With 20 phones stored, the 19 most recently used
        // are kept, and the new phone makes 20.
        val kept = saved.phones.sortedByDescending { it.lastUsedAt }.take(MAX_PHONES - 1)
        save(saved.copy(phones = kept + phone))
        return Result(Check.OK, secret, uid)
    }

    /** 凭 bearer token 取身份（有则更新 lastUsedAt）。 */
    @Synchronized
    fun phone(token: String?): Phone? {
        if (token.isNullOrBlank()) return null
        // Lookup compares hashes, so only the SHA-256 of a token is ever matched or stored.
        val hash = sha256(token)
        val saved = load()
        val found = saved.phones.firstOrNull { it.hash == hash } ?: return null
        val now = clock()
        // lastUsedAt 距上次超过 60s 才写回，减少存储写入。
        if (now - found.lastUsedAt > 60_000) {
            // Rewrites the whole record, changing only the matching phone's lastUsedAt.
            save(saved.copy(phones = saved.phones.map { if (it.id == found.id) it.copy(lastUsedAt = now) else it }))
        }
        return found
    }

    @Synchronized
    fun revoke(token: String) { val hash = sha256(token); val saved = load(); save(saved.copy(phones = saved.phones.filterNot { it.hash == hash })) }

    /** 当前主人名单。 */
    @Synchronized
    fun owners(): List<Owner> = load().owners

    /** 已绑定手机列表。 */
    @Synchronized
    fun phones(): List<Phone> = load().phones

    /** 删一个主人及其名下手机；不存在时返回 false。 */
    @Synchronized
    fun removeOwner(uid: Long): Boolean {
        val saved = load()
        if (saved.owners.none { it.uid == uid }) return false
        // Owner and phones go in one save, so no phone is left under a removed uid.
        save(Saved(owners = saved.owners.filterNot { it.uid == uid }, phones = saved.phones.filterNot { it.uid == uid }))
        return true
    }

    /** 按 id 删一台已绑定手机；不存在时返回 false。 */
    @Synchronized
    fun removePhone(id: String): Boolean {
        val saved = load()
        if (saved.phones.none { it.id == id }) return false
        save(saved.copy(phones = saved.phones.filterNot { it.id == id }))
        return true
    }

    // A missing or undecodable record loads as empty, and the next save then overwrites it.
    private fun load(): Saved = store.get(KEY)?.let { runCatching { appJson.decodeFromString(Saved.serializer(), it) }.getOrNull() } ?: Saved()
    private fun save(s: Saved) = store.put(KEY, appJson.encodeToString(Saved.serializer(), s))

    companion object {
        const val ROLE_OWNER = "owner"
        // nonce 缓存总上限，超出时 FIFO 丢最老。
        const val MAX_NONCES = 5
        // 两次发 nonce 的最小间隔（ms）。
        const val NONCE_MIN_GAP_MS = 1_000L
        // Total bound on stored phones, enforced in issue.
        const val MAX_PHONES = 20
        // A nonce older than 120 s is pruned and then fails verification with BAD_NONCE.
        const val NONCE_TTL_MS = 120_000L
        // 免登录本机身份的 uid。
        const val LOCAL_UID = 0L
        private const val KEY = "owners_v1"
        const val TICKET_TYPE = "owner-ticket"
        // Each byte becomes two lowercase hex digits, negative bytes included.
        private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
        // Hashes the UTF-8 bytes, giving 64 lowercase hex characters.
        fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)).hex()
    }
}
