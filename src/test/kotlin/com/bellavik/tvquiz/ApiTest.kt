/*
 * Drives the TV's LAN API through TvApp the way the phone does. It covers pairing by code, owner
 * nonce and ticket login, listing and removing phones and owners, ping and status, settings
 * validation, answer records, free-edition limits and the web shell page. Most calls carry a token
 * from tv.pair(). JUnit builds a fresh ApiTest, and so a fresh TvApp, for every test, and close
 * runs after each.
 */
package com.bellavik.tvquiz

import android.widget.TextView
import com.bellavik.tvquiz.model.AnswerRecord
import com.bellavik.tvquiz.model.appJson
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The phone's calls over the LAN API that need no PIN. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val tv = TvApp()

    @After fun close() = tv.close()

    @Test fun quizNowStartsARemoteSessionAndOpensTheQuizScreen() {
        val token = tv.pair()
        // An empty body is enough to start a quiz on demand.
        val st = tv.api("POST", "/api/quiz", "{}", token)
        assertEquals("true", st.json["quiz"]!!.jsonObject["open"]!!.jsonPrimitive.content)
        assertEquals("remote", Engine.session()?.reason)
        // The service's openQuiz produces the QuizActivity intent that tv.started() returns.
        assertEquals(QuizActivity::class.java.name, tv.started()?.component?.className)
        Engine.setEnabled(false); Engine.setEnabled(true)   // closes it again
    }

    @Test fun pairRequestShowsTheSameCodeOnTheTvWithACooldown() {
        // A pair request needs no token and raises the TV's pair screen with the current code.
        assertEquals(200, tv.api("POST", "/api/pair/request", "{}").code)
        val intent = tv.started()!!
        val code = intent.getStringExtra(PairActivity.EXTRA_CODE)
        assertEquals(Engine.pairCodeOrNull(), code)
        // Builds PairActivity from that same intent to check the code reaches the screen.
        val screen = Robolectric.buildActivity(PairActivity::class.java, intent).setup()
        assertTrue(screen.get().window.decorView.findViewsWithType<TextView>().any { it.text == code })

        tv.api("POST", "/api/pair/request", "{}")
        assertNull("within 3 s nothing is shown again", tv.started())
        // 3100 ms just clears the 3 s cooldown.
        Thread.sleep(3100)
        tv.api("POST", "/api/pair/request", "{}")
        // The second request shows the same code again instead of a new one.
        assertEquals(code, tv.started()!!.getStringExtra(PairActivity.EXTRA_CODE))
    }

    @Test fun pairingGivesATokenClosesThePairScreenAndRefusesAWrongOrExpiredCode() {
        // Uses a live code if one exists, otherwise makes one.
        val code = Engine.pairCodeOrNull() ?: Engine.newPairCode()
        val screen = Robolectric.buildActivity(PairActivity::class.java).setup()
        // Any other code, here the right one with a prefix, is refused with 403.
        assertEquals(403, tv.api("POST", "/api/pair", """{"code":"x$code","deviceName":"p"}""").code)
        val r = tv.api("POST", "/api/pair", """{"code":"$code","deviceName":"p"}""")
        // A successful pairing returns a 32-character token and uid 0.
        assertEquals(32, r["token"]!!.length)
        assertEquals("0", r["uid"])
        // Lets the main looper run so the pair screen reacts to the pairing.
        tv.idle()
        assertTrue(screen.get().window.decorView.findViewsWithType<TextView>().any { it.text == "✓" })
        // Advances time 2 s so the pair screen's delayed finish runs.
        tv.pass(java.time.Duration.ofSeconds(2))
        assertTrue(screen.get().isFinishing)
        assertEquals("a code is used once", 403, tv.api("POST", "/api/pair", """{"code":"$code","deviceName":"p"}""").code)

        val next = Engine.newPairCode()
        // Forcing the deadline field to 0 makes the fresh code count as expired.
        Engine::class.java.getDeclaredField("pairCodeExpiresAt").apply { isAccessible = true }.setLong(Engine, 0L)
        assertEquals("expired", 403, tv.api("POST", "/api/pair", """{"code":"$next","deviceName":"p"}""").code)
    }

    @Test fun ownerLoginChecksTheTicketAfterANonce() {
        val nonce = tv.api("GET", "/api/owner/nonce")
        // The nonce response carries this TV's deviceId and a 32-character nonce.
        assertEquals(Engine.deviceId, nonce["deviceId"])
        assertEquals(32, nonce["nonce"]!!.length)
        // A second nonce request right away is rate-limited with 429.
        assertEquals(429, tv.api("GET", "/api/owner/nonce").code)
        // A malformed ticket fails with 400 and the error bad ticket.
        val r = tv.api("POST", "/api/owner/login", """{"ticket":"e30.AAAA"}""")
        assertEquals(400, r.code)
        assertEquals("bad ticket", r["error"])
    }

    @Test fun phonesAndOwnersAreListedRemovedAndNeedAToken() {
        val mine = tv.pair("mine")
        val other = tv.pair("other")
        // Without a token, or with an unknown one, the owner list returns 401.
        assertEquals(401, tv.api("GET", "/api/owners").code)
        assertEquals(401, tv.api("GET", "/api/owners", token = "nope").code)
        val list = tv.api("GET", "/api/owners", token = mine).json
        val phones = list["phones"]!!.jsonArray.map { it.jsonObject }
        // Exactly one phone, the caller, is flagged me.
        val me = phones.single { it["me"]!!.jsonPrimitive.content == "true" }
        assertEquals("mine", me["name"]!!.jsonPrimitive.content)
        assertEquals("0", list["owners"]!!.jsonArray.single().jsonObject["uid"]!!.jsonPrimitive.content)

        val otherId = phones.single { it["name"]!!.jsonPrimitive.content == "other" }["id"]!!.jsonPrimitive.content
        // Removing a phone revokes its token, and removing it again gives 404.
        assertEquals(200, tv.api("DELETE", "/api/phones/$otherId", "{}", mine).code)
        assertEquals(401, tv.api("GET", "/api/status", token = other).code)
        assertEquals(404, tv.api("DELETE", "/api/phones/$otherId", "{}", mine).code)
        // Owner ids must be numeric (400) and known (404).
        assertEquals(400, tv.api("DELETE", "/api/owners/abc", "{}", mine).code)
        assertEquals(404, tv.api("DELETE", "/api/owners/42", "{}", mine).code)
        // DELETE /api/pair unpairs the calling phone itself.
        assertEquals(200, tv.api("DELETE", "/api/pair", "{}", mine).code)
        assertEquals(401, tv.api("GET", "/api/status", token = mine).code)
        val last = tv.pair("last")
        // Removing owner 0 also revokes the token of the phone paired just before.
        assertEquals(200, tv.api("DELETE", "/api/owners/0", "{}", last).code)
        assertEquals(401, tv.api("GET", "/api/status", token = last).code)
    }

    @Test fun pingAndStatusReportTheTvsState() {
        val ping = tv.api("GET", "/api/ping")
        // ping needs no token and reports the free edition with no license.
        assertEquals("tv-quiz", ping["app"])
        assertEquals("free", ping["edition"])
        assertEquals("none", ping.json["licenseState"]!!.jsonObject["state"]!!.jsonPrimitive.content)
        val st = tv.api("GET", "/api/status", token = tv.pair()).json
        for (k in listOf("enabled", "intervalSec", "watchedSec", "quiz", "volume", "autoOff", "today")) assertNotNull(k, st[k])
        // Expects the music stream's max volume to be reported as 15.
        assertEquals("15", st["volume"]!!.jsonObject["max"]!!.jsonPrimitive.content)
    }

    @Test fun settingsReportEveryErrorAndSaveNothingOnError() {
        val token = tv.pair()
        // Three bad fields give four errors, joined with "; " in this order. The empty children
        // list also leaves mode.childId without a match.
        val bad = tv.api("PUT", "/api/config", """{"intervalSec":5,"questionsPerQuiz":0,"children":[]}""", token)
        assertEquals(400, bad.code)
        assertEquals(listOf("intervalSec must be >= 10", "questionsPerQuiz must be >= 1", "children must not be empty",
            "mode.childId not found"), bad["error"]!!.split("; "))
        // 900 is unchanged because a rejected update saves nothing.
        assertEquals(900, Engine.config().intervalSec)
        assertEquals(400, tv.api("PUT", "/api/config", "not json", token).code)
        // A child that names a bank that is not installed is rejected.
        assertEquals(400, tv.api("PUT", "/api/config",
            """{"children":[{"id":"a","name":"A","age":7,"bankIds":["nope"]}]}""", token).code)
        // 60 passes the >= 10 rule and 2 passes the >= 1 rule.
        val ok = tv.api("PUT", "/api/config", """{"intervalSec":60,"questionsPerQuiz":2}""", token)
        assertEquals("60", ok["intervalSec"])
        assertEquals(2, Engine.config().questionsPerQuiz)
    }

    @Test fun recordsListTodaysAnswersAndOtherDaysNeedPro() {
        val token = tv.pair()
        Engine.startSession("remote")
        // Answers with the question's own answer index, so the record is correct.
        Engine.answer(Engine.currentItem()!!.question.answer)
        val today = appJson.decodeFromString<List<AnswerRecord>>(tv.api("GET", "/api/records", token = token).body)
        assertTrue(today.last().correct)
        // Other dates are Pro-only and are refused with 403 in the free edition.
        assertEquals(403, tv.api("GET", "/api/records?date=2020-01-01", token = token).code)
    }

    @Test fun freeEditionKeepsOneMathOnlyChildAndRefusesProJobs() {
        val token = tv.pair()
        tv.api("PUT", "/api/config", """{"mode":{"type":"TOGETHER"},"children":[
            {"id":"a","name":"A","age":7,"word":{"level":"L1"}},{"id":"b","name":"B","age":5}]}""", token)
        // runConfig is what a quiz runs with: only the first child, word questions dropped and
        // math kept, while config() still holds both children.
        val run = Engine.runConfig()
        assertEquals(listOf("a"), run.children.map { it.id })
        assertNull(run.children[0].word)
        assertNotNull(run.children[0].math)
        assertEquals(2, Engine.config().children.size)
        // Bank import and catalog install are both refused in the free edition.
        assertEquals(403, tv.api("POST", "/api/banks", """{"id":"x"}""", token).code)
        assertEquals(403, tv.api("POST", "/api/banks/install", """{"id":"x"}""", token).code)
        // Puts an empty config back once the checks are done.
        tv.api("PUT", "/api/config", "{}", token)
    }

    @Test fun webShellSendsThePhoneToTheH5PageWithThisTvsAddress() {
        val page = tv.api("GET", "/")
        assertEquals(200, page.code)
        assertTrue(page.body.contains("${BuildConfig.H5_BASE}?tv="))
        // The page holds no fixed TV address; the phone's browser adds its own location.host when
        // the script runs.
        assertFalse(page.body.contains("203.0.113.10"))
        // / and /index.html serve the same page.
        assertEquals(page.body, tv.api("GET", "/index.html").body)
    }
}
