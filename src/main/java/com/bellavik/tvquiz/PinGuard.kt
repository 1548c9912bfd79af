/*
 * Checks a six-digit parent PIN against a stored SHA-256 hash and limits guessing. Each wrong PIN
 * raises a failure count in the Store. The fifth wrong PIN clears the count and writes a lock
 * deadline, and check refuses every PIN until that deadline passes. set goes through check when a
 * PIN already exists, so changing the PIN uses up the same tries. All public methods synchronize
 * on the instance, so check can call lockedForSec while it already holds the lock.
 */
package com.bellavik.tvquiz

/**
 * 家长 PIN：6 位数字，库里只存 sha256（同 OwnerGuard 的 token）。
 * 连续输错 [MAX_TRIES] 次锁定 [LOCK_MS]；计数和锁都落在 [Store]，重启不清。
 */
class PinGuard(
    private val store: Store,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** 键值存储；value 为 null 时删除该键。 */
    interface Store {
        fun get(key: String): String?
        fun put(key: String, value: String?)
    }

    enum class Check { OK, NOT_SET, WRONG, LOCKED }

    companion object {
        const val MAX_TRIES = 5
        const val LOCK_MS = 5 * 60_000L
        private const val KEY_HASH = "pin_hash"
        private const val KEY_FAILS = "pin_fails"
        private const val KEY_LOCKED_UNTIL = "pin_locked_until"

        /**
         * Regex.matches needs the whole string to match, so both "12345" and "1234567" fail.
         * Without Unicode flags, \d only accepts ASCII 0–9.
         */
        fun valid(pin: String?): Boolean = pin != null && Regex("\\d{6}").matches(pin)
    }

    @Synchronized fun isSet(): Boolean = store.get(KEY_HASH) != null

    /** 锁定剩余秒数（向上取整）；没锁时为 0。 */
    @Synchronized fun lockedForSec(): Long {
        val left = (store.get(KEY_LOCKED_UNTIL)?.toLongOrNull() ?: 0L) - clock()
        // Example: 1500 ms left gives (1500+999)/1000 = 2 s. A missing or passed deadline leaves
        // left at zero or below, which gives 0.
        return if (left > 0) (left + 999) / 1000 else 0L
    }

    @Synchronized fun check(pin: String?): Check {
        val hash = store.get(KEY_HASH) ?: return Check.NOT_SET
        if (lockedForSec() > 0) return Check.LOCKED
        // 没带 PIN 不算一次猜错
        if (pin == null) return Check.WRONG
        if (OwnerGuard.sha256(pin) == hash) {
            store.put(KEY_FAILS, null)
            return Check.OK
        }
        // The fifth wrong PIN in a row reaches MAX_TRIES and locks for LOCK_MS = 300000 ms. After
        // the lock the count starts again from 1, and the old deadline key stays stored but reads
        // as 0 s left.
        val fails = (store.get(KEY_FAILS)?.toIntOrNull() ?: 0) + 1
        if (fails >= MAX_TRIES) {
            store.put(KEY_FAILS, null)
            store.put(KEY_LOCKED_UNTIL, (clock() + LOCK_MS).toString())
        } else {
            store.put(KEY_FAILS, fails.toString())
        }
        return Check.WRONG
    }

    /** 设置/修改 PIN：已设过时旧 PIN 须先通过 [check]。成功返回 null，否则返回失败的 Check。 */
    @Synchronized fun set(new: String, old: String?): Check? {
        // When no PIN exists yet, old is ignored. A null old PIN gets WRONG from check without
        // using up a try.
        if (isSet()) check(old).let { if (it != Check.OK) return it }
        store.put(KEY_HASH, OwnerGuard.sha256(new))
        return null
    }
}
