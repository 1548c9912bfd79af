/*
 * Covers the parent PIN through the HTTP API of a TvApp, then tests PinGuard and PromoGuard on
 * their own over an in-memory store and a hand-moved clock. Engine state outlives each test. For
 * that reason withPin sets the PIN only once, and tests restore what they change: the PIN, the
 * quiz switch, the pass and the volume limit. The API tests share one pattern: a step that loosens
 * control fails with 403 without the right PIN, while turning the quiz back on, cancelling a pass
 * or lowering the volume limit needs none.
 */
package com.bellavik.tvquiz

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The PIN and what it gates, and the PinGuard rules under them. */
@RunWith(RobolectricTestRunner::class)
class PinTest {
    private val tv = TvApp()

    @After fun close() = tv.close()

    /** Sets the PIN 123456 unless it is set already, then returns a phone's token. */
    private fun withPin(): String {
        // Once a PIN exists, pairing needs it, so the PIN is passed only in that case.
        val token = tv.pair(pin = "123456".takeIf { Engine.pin.isSet() })
        if (!Engine.pin.isSet()) assertEquals(200, tv.api("POST", "/api/pin", """{"pin":"123456"}""", token).code)
        return token
    }

    @Test fun pinIsSetAndChangedWithTheOldOneAndGatesPairing() {
        val token = withPin()
        assertEquals("pin must be 6 digits", tv.api("POST", "/api/pin", """{"pin":"12a456"}""", token)["error"])
        // A change needs the current PIN as oldPin, and a wrong one is refused.
        assertEquals("wrong pin", tv.api("POST", "/api/pin", """{"pin":"654321","oldPin":"000000"}""", token)["error"])
        assertEquals(200, tv.api("POST", "/api/pin", """{"pin":"654321","oldPin":"123456"}""", token).code)
        // Changed back so that later tests keep using the same PIN.
        assertEquals(200, tv.api("POST", "/api/pin", """{"pin":"123456","oldPin":"654321"}""", token).code)
        // Reuses the code on show, or makes one when none exists.
        val code = Engine.pairCodeOrNull() ?: Engine.newPairCode()
        assertEquals("pin required", tv.api("POST", "/api/pair", """{"code":"$code"}""")["error"])
        assertEquals(200, tv.api("POST", "/api/pair", """{"code":"$code","pin":"123456"}""").code)
    }

    @Test fun quizOffNeedsThePinAndClosesAnOpenQuiz() {
        val token = withPin()
        Engine.startSession("remote")
        assertEquals(403, tv.api("POST", "/api/enabled", """{"enabled":false}""", token).code)
        // The refused request leaves the quiz switched on.
        assertTrue(Engine.enabled())
        val st = tv.api("POST", "/api/enabled", """{"enabled":false,"pin":"123456"}""", token).json
        assertEquals("false", st["enabled"]!!.jsonPrimitive.content)
        // Switching off with the PIN also ends the session opened above.
        assertNull(Engine.session())
        assertEquals(200, tv.api("POST", "/api/enabled", """{"enabled":true}""", token).code)
        assertTrue(Engine.enabled())
    }

    @Test fun settingsNeedThePin() {
        val token = withPin()
        assertEquals(403, tv.api("PUT", "/api/config", """{"intervalSec":86400}""", token).code)
        // The refused change leaves the interval at 900 seconds.
        assertEquals(900, Engine.config().intervalSec)
        assertEquals(200, tv.api("PUT", "/api/config", """{"intervalSec":86400,"pin":"123456"}""", token).code)
    }

    @Test fun passNeedsThePinStopsCountingAndZeroCancels() {
        val token = withPin()
        assertEquals(403, tv.api("POST", "/api/pass", """{"minutes":30,"pin":"000000"}""", token).code)
        val st = tv.api("POST", "/api/pass", """{"minutes":30,"pin":"123456"}""", token).json
        assertTrue(st["passUntil"]!!.jsonPrimitive.content.toLong() > System.currentTimeMillis() + 29 * 60_000)
        // With a pass running, even 10,000,000 ms of screen-on time starts no quiz and adds
        // nothing to the interval count.
        assertFalse(Engine.tick(10_000_000, true))
        assertEquals(0, Engine.watchedMs())
        // Cancelling with zero minutes needs no PIN and sets passUntil back to 0.
        assertEquals(200, tv.api("POST", "/api/pass", """{"minutes":0}""", token).code)
        assertEquals(0L, Engine.passUntil())
    }

    @Test fun volumeIsHeldAtItsLimitAndOnlyThePinRaisesOrUnlocksIt() {
        val token = withPin()
        fun volume(body: String) = tv.api("POST", "/api/volume", body, token)
        fun level(r: TvApp.Reply) = r.json["volume"]!!.jsonObject["level"]!!.jsonPrimitive.content.toInt()
        assertEquals(15, level(volume("""{"level":15}""")))
        // With the level at 15, a 50% limit brings it down to 7 at once, and a later request for
        // 12 is held at 7.
        assertEquals("lowering applies now", 7, level(volume("""{"limitPct":50}""")))
        assertEquals(7, level(volume("""{"level":12}""")))
        // Raising the limit needs the PIN. A 5% limit and a 300-minute window are outside the
        // accepted ranges, and a non-number level is malformed, so each gets 400.
        assertEquals(403, volume("""{"limitPct":80}""").code)
        assertEquals(400, volume("""{"limitPct":5}""").code)
        assertEquals(400, volume("""{"unlockMinutes":300}""").code)
        assertEquals(400, volume("""{"level":"loud"}""").code)
        assertEquals(403, volume("""{"unlockMinutes":10}""").code)
        // With the PIN, a 10-minute window lets the level go to 12.
        assertEquals(12, level(volume("""{"unlockMinutes":10,"pin":"123456","level":12}""")))
        Volume.enforce()
        assertEquals("the window lets it through", 12, Volume.state()!!.level)
        assertEquals("closing the window lowers it", 7, level(volume("""{"unlockMinutes":0}""")))
        // Puts the limit back to 100% for later tests.
        tv.api("POST", "/api/volume", """{"limitPct":100,"pin":"123456"}""", token)
    }

    private class MapStore : PinGuard.Store, PromoGuard.Store {
        val map = HashMap<String, String>()
        override fun get(key: String) = map[key]
        override fun put(key: String, value: String?) { if (value == null) map.remove(key) else map[key] = value }
    }

    @Test fun wrongPinsLockForAWhileAcrossRestartsAndAnOkClearsTheCount() {
        var now = 1_000_000L
        val store = MapStore()
        val pin = PinGuard(store) { now }
        assertEquals(PinGuard.Check.NOT_SET, pin.check("123456"))
        assertNull(pin.set("123456", null))
        assertFalse("kept as its hash", store.map.values.contains("123456"))
        // A correct PIN one try short of the limit resets the count, so MAX_TRIES fresh wrong
        // tries are then needed to lock.
        repeat(PinGuard.MAX_TRIES - 1) { assertEquals(PinGuard.Check.WRONG, pin.check("000000")) }
        assertEquals(PinGuard.Check.OK, pin.check("123456"))
        repeat(PinGuard.MAX_TRIES) { assertEquals(PinGuard.Check.WRONG, pin.check("000000")) }
        // A new guard over the same store is still locked, so the lock and its start time live in
        // the store.
        val restarted = PinGuard(store) { now }
        assertEquals(PinGuard.Check.LOCKED, restarted.check("123456"))
        assertEquals(PinGuard.LOCK_MS / 1000, restarted.lockedForSec())
        // While locked, set is refused even with the right old PIN.
        assertEquals(PinGuard.Check.LOCKED, restarted.set("111111", "123456"))
        now += PinGuard.LOCK_MS
        assertEquals(0L, restarted.lockedForSec())
        // A null PIN counts as WRONG, and one wrong try after the lock ends does not lock again.
        assertEquals(PinGuard.Check.WRONG, restarted.check(null))
        assertEquals(PinGuard.Check.OK, restarted.check("123456"))
        assertFalse(PinGuard.valid("1234567"))
    }

    @Test fun promoCodeUnlocksUntilThePromotionIsClosed() {
        // The accepted code is given at construction. Closing the promotion turns it off without
        // forgetting that the code was entered.
        val promo = PromoGuard("666888", MapStore())
        assertEquals(PromoGuard.Enter.WRONG, promo.enter("666889"))
        assertEquals(PromoGuard.Enter.WRONG, promo.enter(null))
        assertFalse(promo.active())
        assertEquals(PromoGuard.Enter.OK, promo.enter("666888"))
        assertTrue(promo.active())
        promo.setClosed(true)
        assertFalse(promo.active())
        assertEquals(PromoGuard.Enter.CLOSED, promo.enter("666888"))
        promo.setClosed(false)
        // Reopening makes it active again without entering the code again.
        assertTrue(promo.active())
    }
}
