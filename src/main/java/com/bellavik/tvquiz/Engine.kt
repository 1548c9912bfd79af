/*
 * Engine is the single owner of quiz state: `init` must run first because it sets the context,
 * files and stored config that every other member reads. The timer calls `tick` to add screen-on
 * watch time, and once the configured interval is reached `startSession` asks `QuizPlanner` for a
 * queue of child ids. `advance` then draws one question at a time until the queue is empty. Each
 * `answer` is appended to a per-day JSONL file, and a wrong one lets the planner reshape the
 * queue; the session, counters and licensing state live in the "engine" SharedPreferences, and the
 * config lives in config.json. Listener events are posted to the main looper, and `runConfig`
 * picks the full or free-tier config depending on `pro()`.
 */
package com.bellavik.tvquiz

import android.content.Context
import com.bellavik.tvquiz.model.AnswerRecord
import com.bellavik.tvquiz.model.Config
import com.bellavik.tvquiz.model.Question
import com.bellavik.tvquiz.model.QuizItem
import com.bellavik.tvquiz.model.QuizSession
import com.bellavik.tvquiz.model.appJson
import com.bellavik.tvquiz.quiz.BankStore
import com.bellavik.tvquiz.quiz.Edition
import com.bellavik.tvquiz.quiz.MathGenerator
import com.bellavik.tvquiz.quiz.QuizPlanner
import com.bellavik.tvquiz.quiz.WordProblemGenerator
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** 唯一的状态持有者。所有修改（答题/刷新/改配置）都走这里，状态写入持久化。 */
object Engine {

    /**
     * Set only by `init`; `prefs`, `deviceId` and the guards read it lazily, so touching any of
     * them before `init` throws.
     */
    private lateinit var appContext: Context
    private val prefs by lazy { appContext.getSharedPreferences("engine", Context.MODE_PRIVATE) }
    /**
     * `notify` posts callbacks through this handler, so listeners always run on the main thread,
     * after the caller's lock is released.
     */
    private val main = android.os.Handler(android.os.Looper.getMainLooper())
    private val math = MathGenerator()
    private val word = WordProblemGenerator()
    /**
     * Keeps registration order, and adding the same listener twice has no effect.
     */
    private val listeners = LinkedHashSet<Listener>()
    /**
     * Day keys for daily watch time and record files are formatted in the device's default time
     * zone.
     */
    private val dayFmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)

    /**
     * Every method has an empty default, so a listener overrides only the events it cares about.
     */
    interface Listener {
        fun onSessionClosed() {}
        fun onPairRequested(code: String) {}
        fun onPaired(deviceName: String) {}
        fun onLicenseChanged() {}
    }

    private lateinit var configFile: File
    private lateinit var recordsDir: File
    lateinit var banks: BankStore // 题库导入管理
        private set

    /**
     * The stored, unreduced config; `runConfig` derives the config that quizzes actually use.
     */
    private var config: Config = Config()
    private var session: QuizSession? = null

    /**
     * A missing or malformed config.json yields `Config()`, and an undecodable saved session is
     * dropped, not restored.
     */
    @Synchronized fun init(context: Context) {
        if (::appContext.isInitialized) return  // 幂等：重复调用直接返回
        appContext = context.applicationContext
        L.init(appContext)
        configFile = File(appContext.filesDir, "config.json")
        recordsDir = File(appContext.filesDir, "records").apply { mkdirs() }
        banks = BankStore(File(appContext.filesDir, "banks"))
        config = runCatching { appJson.decodeFromString<Config>(configFile.readText()) }.getOrNull() ?: Config()
        // 恢复未完成的题
        session = prefs.getString("session", null)?.let {
            runCatching { appJson.decodeFromString<QuizSession>(it) }.getOrNull()
        }
        L.i("engine init: session=${session != null}")
    }

    /**
     * Returns the stored config even when the free tier is in effect.
     */
    @Synchronized fun config(): Config = config
    /**
     * Nothing is saved if any error exists; for example, a child "a" bound to a missing bank "x"
     * adds "child a: bank x not found" to the `validate()` errors.
     */
    @Synchronized fun setConfig(c: Config): List<String> {
        val errors = c.validate() +
            c.children.flatMap { ch -> ch.bankIds.filterNot { banks.exists(it) }.map { "child ${ch.id}: bank $it not found" } }
        if (errors.isNotEmpty()) return errors
        config = c
        configFile.writeText(appJson.encodeToString(c))
        L.i("config saved: interval=${c.intervalSec}s mode=${c.mode}")
        return emptyList()
    }

    // 总开关：关了就不出题、不计时
    @Synchronized fun enabled(): Boolean = prefs.getBoolean("enabled", true)
    @Synchronized fun setEnabled(on: Boolean) {
        // `watched_ms` is reset both when switching on and when switching off, so the interval
        // always starts counting from zero.
        prefs.edit().putBoolean("enabled", on).putLong("watched_ms", 0L).apply()
        if (!on) closeSession("disabled")
        L.i("enabled=$on")
    }

    // 临时放行到什么时候（unix 毫秒）：放行期间不计时、不出题。0 = 没放行
    @Synchronized fun passUntil(): Long = prefs.getLong("pass_until", 0L)
    @Synchronized fun pass(minutes: Int) {
        // A value of 0 or less clears the pass; 30 minutes gives now + 1,800,000 ms, computed as
        // Long.
        val until = if (minutes <= 0) 0L else System.currentTimeMillis() + minutes * 60_000L
        prefs.edit().putLong("pass_until", until).putLong("watched_ms", 0L).apply() // 放行结束从头累计
        // Only granting a pass closes the open quiz; clearing a pass leaves it alone.
        if (minutes > 0) closeSession("pass")
        L.i("pass for ${minutes}min")
    }

    // ── 音量守护 ──
    @Synchronized fun volumeLimitPct(): Int = prefs.getInt("volume_limit_pct", 100)

    @Synchronized fun setVolumeLimitPct(pct: Int) {
        prefs.edit().putInt("volume_limit_pct", pct).apply()
        L.i("volume limit=$pct%")
    }

    // 音量放行的截止时刻（unix ms）：已过期或未设置时返回 0
    @Synchronized fun volumeOverrideUntil(): Long {
        // An expired value stays stored but reads as 0.
        val until = prefs.getLong("volume_override_until", 0L)
        return if (until > System.currentTimeMillis()) until else 0L
    }

    @Synchronized fun setVolumeOverrideUntil(t: Long) {
        prefs.edit().putLong("volume_override_until", t).apply()
        L.i("volume override until=$t")
    }

    @Synchronized fun autoOffEnabled(): Boolean = prefs.getBoolean("autooff_enabled", true)

    /**
     * A missing or unknown stored name makes `valueOf` throw, which falls back to OFF.
     */
    @Synchronized fun autoOffAction(): AutoOff.Action =
        runCatching { AutoOff.Action.valueOf(prefs.getString("autooff_action", null) ?: "") }
            .getOrDefault(AutoOff.Action.OFF)

    @Synchronized fun setAutoOff(enabled: Boolean, action: AutoOff.Action) {
        prefs.edit().putBoolean("autooff_enabled", enabled).putString("autooff_action", action.name).apply()
        L.i("autooff: enabled=$enabled action=$action")
    }

    // ADB 诊断结果；未曾记录时为 "unknown"
    @Synchronized fun autoOffAdb(): String = prefs.getString("autooff_adb", null) ?: "unknown"
    @Synchronized fun setAutoOffAdb(s: String) { prefs.edit().putString("autooff_adb", s).apply() }

    // 累计仍在亮屏观看的毫秒数（每次出题归零）
    @Synchronized fun watchedMs(): Long = prefs.getLong("watched_ms", 0L)

    /** 由计时服务周期调用。screenOn=false 时不累加（灭屏不算看电视）。返回是否触发了出题。 */
    @Synchronized fun tick(dtMs: Long, screenOn: Boolean): Boolean {
        // The daily total below is added before the enabled, session and pass checks, so it keeps
        // growing while quizzes are paused.
        if (!screenOn) return false
        // 每日看电视时长（出题累计会清零，这里按天常驻）
        val day = today()
        prefs.edit().putLong("watch_$day", prefs.getLong("watch_$day", 0L) + dtMs).apply()
        if (!enabled() || session != null || System.currentTimeMillis() < passUntil()) return false
        val watched = watchedMs() + dtMs
        // With `intervalSec` = 600, 599,000 ms already watched plus a dt of 1,000 reaches 600,000,
        // so the counter resets and a quiz starts; `session` is null here, so `startSession`
        // returns true.
        if (watched >= config.intervalSec * 1000L) {
            prefs.edit().putLong("watched_ms", 0L).apply()
            return startSession("timer")
        }
        prefs.edit().putLong("watched_ms", watched).apply()
        return false
    }

    @Synchronized fun session(): QuizSession? = session

    /** 手动触发也走同一条路径 */
    @Synchronized fun startSession(reason: String): Boolean {
        // At most one session exists; a manual trigger during a quiz returns false.
        if (session != null) return false
        // The turn index is persisted before the session exists, so the planner's rotation moves
        // on even if the app dies right after.
        val turn = prefs.getInt("turn_index", 0)
        val plan = QuizPlanner.plan(runConfig(), turn)
        prefs.edit().putInt("turn_index", plan.nextTurnIndex).apply()
        session = QuizSession(reason, System.currentTimeMillis(), plan.queue)
        // Draws the first question and persists the session.
        advance()
        L.i("quiz started ($reason): ${plan.queue}")
        return true
    }

    /** 当前应展示的题目（幂等：重复观察返回同一题，不重抽） */
    @Synchronized fun currentItem(): QuizItem? {
        val s = session ?: return null
        // A session without a current item gets one drawn here; otherwise the same item comes back
        // unchanged.
        if (s.current == null) advance()
        return session?.current
    }

    @Synchronized fun answer(chosen: Int): AnswerResult? {
        val s = session ?: return null
        val item = s.current ?: return null
        val q = item.question
        val correct = chosen == q.answer
        // 记录答题（谁/题/选了什么/对否）
        record(AnswerRecord(System.currentTimeMillis(), item.childId, config.child(item.childId)?.name ?: item.childId,
            q.source, listOfNotNull(q.title, q.text).joinToString(" "), q.options, chosen, q.answer, correct,
            System.currentTimeMillis() - item.shownAt))

        // The current item is cleared first so `advance` draws a fresh question; on a wrong answer
        // the planner receives this cleared session and may change its queue.
        var next = s.copy(current = null)
        if (!correct) next = QuizPlanner.onWrong(runConfig(), next, item.childId)
        session = next
        advance()
        // `advance` sets `session` to null only when the queue ran out.
        val done = session == null // 队列空了 → 题目做完
        L.i("answer ${if (correct) "correct" else "wrong"} by ${item.childId}, done=$done")
        return AnswerResult(correct, done)
    }

    /** 把队列推进到下一题；队列空则关闭会话并清计时。 */
    private fun advance() {
        val s = session ?: return
        // Already showing an item: only persist, so repeated calls never redraw.
        if (s.current != null) { persistSession(); return }
        if (s.queue.isEmpty()) {
            // Ending the quiz this way also restarts the watch counter, but, unlike
            // `closeSession`, it sends no listener event.
            session = null
            prefs.edit().putLong("watched_ms", 0L).apply()
            persistSession()
            return
        }
        val childId = s.queue.first()
        val question = newQuestion(childId)
        // `shownAt` is stamped here and later gives the answer duration in the record.
        session = s.copy(queue = s.queue.drop(1), current = QuizItem(childId, question, System.currentTimeMillis()))
        persistSession()
    }

    /**
     * With math and word enabled and one existing bank "b1", the sources are [math, word, b1],
     * each chosen with probability 1/3.
     */
    private fun newQuestion(childId: String): Question {
        val child = runConfig().child(childId)
        // 题源池：内置数学/应用题 + 该孩子绑定且存在的题库
        val sources = mutableListOf<String>()
        if (child?.math != null) sources += "math"
        if (child?.word != null) sources += "word"
        if (child != null) sources += child.bankIds.filter { banks.exists(it) }
        val mp = child?.math ?: Edition.FALLBACK_MATH
        // This is null when the child is unknown or has no sources. That case falls through to
        // built-in math with Edition.FALLBACK_MATH.
        val src = sources.randomOrNull()
        return when (src) {
            null, "math" -> math.generate(mp)
            "word" -> word.generate(child!!.word!!.level)
            // 题库抽不到题时降级为内置数学
            else -> banks.pick(src, child?.grade, child?.term) ?: math.generate(mp)
        }
    }

    /**
     * No-op without a session, so listeners hear only about real closings.
     */
    private fun closeSession(why: String) {
        if (session == null) return
        session = null
        persistSession()
        L.i("quiz closed: $why")
        notify { it.onSessionClosed() }
    }

    /**
     * A null session removes the key, so a closed quiz is not restored by `init`.
     */
    private fun persistSession() {
        // commit 同步写：答题/推进的进度不丢
        prefs.edit().apply { session?.let { putString("session", appJson.encodeToString(it)) } ?: remove("session") }.commit()
    }

    @Synchronized fun addListener(l: Listener) { listeners.add(l) }
    @Synchronized fun removeListener(l: Listener) { listeners.remove(l) }

    private fun today() = dayFmt.format(java.util.Date())

    /**
     * The file is chosen by the answer's own timestamp, and each record is one JSON line appended.
     */
    private fun record(r: AnswerRecord) {
        File(recordsDir, "${dayFmt.format(java.util.Date(r.time))}.jsonl")
            .appendText(appJson.encodeToString(r) + "\n")
    }

    /** 某天的答题记录（jsonl → 列表）。day 必须是 yyyy-MM-dd 形状，
     *  否则返回空，避免 ../ 之类的路径被拼进文件名。 */
    @Synchronized fun records(day: String): List<AnswerRecord> {
        // The file name is built only from a day matching the regex.
        if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(day)) return emptyList()
        val f = File(recordsDir, "$day.jsonl").takeIf { it.isFile } ?: return emptyList()
        // Blank lines are skipped, and lines that fail to decode are dropped without affecting the
        // rest.
        return f.readLines().filter { it.isNotBlank() }
            .mapNotNull { runCatching { appJson.decodeFromString<AnswerRecord>(it) }.getOrNull() }
    }
    /** 某天的累计看电视时长（ms）。 */
    @Synchronized fun watchMs(day: String): Long = prefs.getLong("watch_$day", 0L)
    @Synchronized fun todayKey(): String = today()
    /**
     * Not synchronized itself; the locking happens inside `records`.
     */
    fun recordsJson(day: String): String =
        appJson.encodeToString(ListSerializer(AnswerRecord.serializer()), records(day))

    // ── LAN 配对 ──
    private var pairCode: String? = null
    private var pairCodeExpiresAt = 0L
    /**
     * `nextInt(900_000)` plus 100,000 gives a six-digit code from 100000 to 999999; a new code
     * replaces the old one and restarts the 10-minute window.
     */
    @Synchronized fun newPairCode(): String {
        val code = (100_000 + java.security.SecureRandom().nextInt(900_000)).toString()
        pairCode = code
        pairCodeExpiresAt = System.currentTimeMillis() + 10 * 60_000 // 10 分钟有效
        return code
    }
    /**
     * An expired code still stays in `pairCode` but reads as null here.
     */
    @Synchronized fun pairCodeOrNull(): String? =
        pairCode?.takeIf { System.currentTimeMillis() < pairCodeExpiresAt }
    // 请求冷却 3s，防频繁请求；返回当前有效码，无则新生成；冷却内返回 null
    private var lastPairRequestAt = 0L
    /**
     * The cooldown is shared by all callers: a request at t=0 returns a code, one at t=2,000 gets
     * null, and one at t=3,000 gets the same code if it is still valid.
     */
    @Synchronized fun requestPairCode(): String? {
        val now = System.currentTimeMillis()
        if (now - lastPairRequestAt < 3000) return null
        lastPairRequestAt = now
        val code = pairCodeOrNull() ?: newPairCode()
        L.i("pair code requested")
        notify { it.onPairRequested(code) }
        return code
    }
    private fun notify(event: (Listener) -> Unit) {
        // The copy lets listeners add or remove themselves during dispatch without disturbing the
        // loop.
        val snapshot = listeners.toList()
        main.post { snapshot.forEach(event) }
    }

    /**
     * A blank or null ticket takes the local pairing path; otherwise the ticket is checked by
     * `owners`.
     */
    @Synchronized fun pair(code: String, ticket: String?, deviceName: String): OwnerGuard.Result? {
        if (pairCodeOrNull() == null || code != pairCode) return null // 过期/没生成/不符，都拒
        val r = if (ticket.isNullOrBlank()) owners.pairLocal(deviceName) else owners.pair(ticket, deviceName)
        if (r.check != OwnerGuard.Check.OK) return r // 校验未通过时不消耗配对码，可重试
        pairCode = null // 一次性
        L.i("paired: $deviceName (account ${r.uid})")
        notify { it.onPaired(deviceName) }
        return r
    }

    /**
     * Counts the phones stored by `OwnerGuard`.
     */
    @Synchronized fun pairedCount(): Int = owners.phones().size

    /** 设备型号（厂商 + 型号，去空去重）。 */
    val model: String get() = listOf(android.os.Build.MANUFACTURER, android.os.Build.MODEL)
        .filter { it.isNotBlank() }.distinct().joinToString(" ")

    // ── 商用授权 ──
    private const val LICENSE_PUBKEY_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEqoguhGZqwhvX6Dv9LcrV6+RhdidAu+zP6bzN5+yRqDOYJihM9q561CtwRVrijzh9pE2V002wxYCrGlBNnFAg8Q=="

    /**
     * Falls back to "unknown" when the platform returns null; the license and owner guards are
     * keyed to this id.
     */
    val deviceId: String by lazy {
        android.provider.Settings.Secure.getString(appContext.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: "unknown"
    }
    /**
     * The guard keeps its state in the same prefs: `put` with null removes the key, and `commit`
     * writes synchronously.
     */
    val license: LicenseGuard by lazy {
        LicenseGuard(LicenseGuard.publicKey(LICENSE_PUBKEY_B64), deviceId, object : LicenseGuard.Store {
            override fun get(key: String): String? = prefs.getString(key, null)
            override fun put(key: String, value: String?) { prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.commit() }
        })
    }

    // ── 推广码解锁 ──
    val promo: PromoGuard by lazy {
        // Shares the prefs through the same Store pattern as the license guard.
        PromoGuard("666888", object : PromoGuard.Store {
            override fun get(key: String): String? = prefs.getString(key, null)
            override fun put(key: String, value: String?) { prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.commit() }
        })
    }

    // Pro = 推广码解锁 或 有效授权（plan 为 pro）
    fun pro(): Boolean = promo.active() || license.status().let { it.state == LicenseGuard.State.VALID && it.plan == "pro" }

    /**
     * Listeners hear of the change only when the code is accepted.
     */
    @Synchronized fun enterPromo(code: String?): PromoGuard.Enter =
        promo.enter(code).also { L.i("promo code: $it"); if (it == PromoGuard.Enter.OK) notify { l -> l.onLicenseChanged() } }

    // 由服务端关停/开放推广；Pro 状态因此变化时通知监听者
    @Synchronized fun setPromoClosed(closed: Boolean) {
        // Pro status is compared before and after the change, so an event fires only if the
        // effective tier actually flipped.
        if (promo.closed() == closed) return
        val was = pro(); promo.setClosed(closed); L.i("promo ${if (closed) "closed" else "open"} by server")
        if (was != pro()) notify { it.onLicenseChanged() }
    }
    @Synchronized fun lastPromoCheck(): Long = prefs.getLong("promo_check_at", 0L)
    @Synchronized fun setLastPromoCheck(t: Long) { prefs.edit().putLong("promo_check_at", t).apply() }

    /** 引擎实际应用的配置：Pro 用真配置，未激活 → 降级为免费层（Edition 裁定）。
     *  存的始终是真配置；这里只是运行时切片，恢复 Pro 后立刻恢复全量。 */
    @Synchronized fun runConfig(): Config = if (pro()) config else Edition.freeConfig(config)

    /**
     * As with promo, only a successful install notifies listeners.
     */
    @Synchronized fun installLicense(text: String): LicenseGuard.Install =
        license.install(text).also { L.i("license install: $it"); if (it == LicenseGuard.Install.OK) notify { l -> l.onLicenseChanged() } }

    // 上次续费尝试的时刻（用于节流）
    @Synchronized fun lastRenewAttempt(): Long = prefs.getLong("renew_attempt_at", 0L)
    @Synchronized fun setLastRenewAttempt(t: Long) { prefs.edit().putLong("renew_attempt_at", t).apply() }

    /**
     * `done` is true when this answer emptied the queue and ended the session.
     */
    data class AnswerResult(val correct: Boolean, val done: Boolean)

    /**
     * Verifies with the same public key as the license guard and is bound to the same device id.
     */
    val owners: OwnerGuard by lazy {
        OwnerGuard(LicenseGuard.publicKey(LICENSE_PUBKEY_B64), deviceId,
            object : OwnerGuard.Store {
                override fun get(key: String): String? = prefs.getString(key, null)
                override fun put(key: String, value: String?) { prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.commit() }
            }) // 配对状态落设备
    }
    /**
     * Uses the same prefs-backed Store as the other guards.
     */
    val pin: PinGuard by lazy {
        PinGuard(object : PinGuard.Store {
            override fun get(key: String): String? = prefs.getString(key, null)
            override fun put(key: String, value: String?) { prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.commit() }
        })
    }
}
