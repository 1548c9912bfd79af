/*
 * Unlocks Pro with a promo code. enter trims the input, compares it exactly with the code the
 * guard was built with, and on a match stores that code. active holds only while the stored code
 * equals the current one and the closed flag is unset. setClosed leaves the stored code alone, so
 * reopening the promotion brings a remembered code back into effect.
 */
package com.bellavik.tvquiz

/**
 * 推广激活码：输对 [code] 后记住，解锁 Pro；推广被关停期间不生效，也不收新码。
 */
class PromoGuard(
    private val code: String,
    private val store: Store,
) {
    /** 键值存储；value 为 null 时删除该键。 */
    interface Store {
        fun get(key: String): String?
        fun put(key: String, value: String?)
    }

    enum class Enter { OK, WRONG, CLOSED }

    companion object {
        private const val KEY_CODE = "promo_code"
        private const val KEY_CLOSED = "promo_closed"
    }

    @Synchronized fun enter(code: String?): Enter {
        if (closed()) return Enter.CLOSED
        // A null input makes the left side null, so it counts as WRONG.
        if (code?.trim() != this.code) return Enter.WRONG
        store.put(KEY_CODE, this.code)
        return Enter.OK
    }

    @Synchronized fun active(): Boolean = store.get(KEY_CODE) == code && !closed()

    @Synchronized fun closed(): Boolean = store.get(KEY_CLOSED) == "true"

    @Synchronized fun setClosed(closed: Boolean) = store.put(KEY_CLOSED, if (closed) "true" else null)
}
