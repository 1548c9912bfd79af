/*
 * Plain unit checks, with no Android runtime, of the rules under the app. They cover Config and
 * Bank validation, QuizPlanner queues and penalties, the math, word, poem and char question
 * makers, BankStore zip import and picking, and UpdateInfo parsing and rollout. Generators get
 * seeded Random instances, so every run sees the same questions. Loops over many generated
 * questions check properties that must hold for each one, not fixed outputs.
 */
package com.bellavik.tvquiz

import com.bellavik.tvquiz.model.Bank
import com.bellavik.tvquiz.model.BankChar
import com.bellavik.tvquiz.model.BankPoem
import com.bellavik.tvquiz.model.BankQuestion
import com.bellavik.tvquiz.model.Child
import com.bellavik.tvquiz.model.Config
import com.bellavik.tvquiz.model.MathOp
import com.bellavik.tvquiz.model.MathParams
import com.bellavik.tvquiz.model.QuizSession
import com.bellavik.tvquiz.model.TogetherStyle
import com.bellavik.tvquiz.model.WatchMode
import com.bellavik.tvquiz.model.WatchType
import com.bellavik.tvquiz.model.WordLevel
import com.bellavik.tvquiz.quiz.BankStore
import com.bellavik.tvquiz.quiz.CharQuizGenerator
import com.bellavik.tvquiz.quiz.MathGenerator
import com.bellavik.tvquiz.quiz.PoemQuizGenerator
import com.bellavik.tvquiz.quiz.QuizPlanner
import com.bellavik.tvquiz.quiz.WordProblemGenerator
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the app rests on: validation, plans, question makers, bank storage, update manifests. */
class RulesTest {
    /**
     * Ages are 8, 5 and 6, so b is the youngest, which the YOUNGEST style relies on.
     */
    private val kids = listOf(Child("a", "A", 8), Child("b", "B", 5), Child("c", "C", 6))

    @Test fun configMathAndBankValidationReportEveryError() {
        // Each field here breaks a rule. The next line expects all 13 messages at once, so
        // validate collects every error instead of stopping at the first.
        val bad = Config(tvName = "x".repeat(17), intervalSec = 9, questionsPerQuiz = 0, wrongPenalty = -1, maxExtraQuestions = -1,
            catalogUrl = "ftp://x", mode = WatchMode(WatchType.TOGETHER), children = listOf(
                Child("a", " ", 7, math = MathParams(emptyList(), 1, mulMax = 0), grade = "G9", term = 3)))
        assertEquals(13, bad.validate().size)
        // Both children share id x, and the default mode's child id matches neither, which gives
        // two messages in that order.
        assertEquals(listOf("children ids must be unique", "mode.childId not found"),
            Config(children = listOf(Child("x", "X", 1), Child("x", "Y", 1))).validate())
        assertEquals(emptyList<String>(), Config().validate())

        val q = BankQuestion("1", options = listOf("a"), answer = 1)
        // q fails three ways: it has one option, its answer index 1 lies beyond that option, and
        // it has no text or image. The copy fixes those but keeps id 1, so only the uniqueness
        // rule fires for it.
        assertEquals(listOf("id must match ${Bank.ID_RE.pattern}", "name is blank", "questions[0]: options must have 2..6 items",
            "questions[0]: answer out of range", "questions[0]: needs text or image", "question ids must be unique"),
            Bank("a b", "", questions = listOf(q, q.copy(text = "t", options = listOf("a", "b"), answer = 0))).validate())
        // The alt list repeats the correct reading, which leaves only two wrong readings.
        assertEquals(listOf("chars[0]: c must be one character", "chars[0]: needs 3+ wrong readings", "chars[0]: unknown grade X"),
            Bank("c", "C", kind = "chars", chars = listOf(BankChar("山水", "shān", alt = listOf("shān", "a", "b"), grade = "X"))).validate())
        assertEquals(listOf("poems[0]: needs 2+ non-empty lines"),
            Bank("p", "P", kind = "poems", poems = listOf(BankPoem("1", "T", lines = listOf("one"), grade = "G1"))).validate())
    }

    @Test fun plannerQueuesEachStyleAndCapsPenalties() {
        val c = Config(questionsPerQuiz = 2, mode = WatchMode(WatchType.TOGETHER), children = kids)
        // The default TOGETHER style takes the children in turn, a, b, c, one question each, for
        // questionsPerQuiz rounds.
        assertEquals(listOf("a", "b", "c", "a", "b", "c"), QuizPlanner.plan(c, 0).queue)
        assertEquals(QuizPlanner.Plan(listOf("c", "c"), 3), QuizPlanner.plan(c.copy(togetherStyle = TogetherStyle.TURN), 2))
        assertEquals(QuizPlanner.Plan(listOf("a", "a"), 1), QuizPlanner.plan(c.copy(togetherStyle = TogetherStyle.TURN), 3))
        // BLOCK gives each child a block of two, starting at 4 mod 3 = 1, child b.
        assertEquals(listOf("b", "b", "c", "c", "a", "a"), QuizPlanner.plan(c.copy(togetherStyle = TogetherStyle.BLOCK), 4).queue)
        assertEquals(listOf("b", "b"), QuizPlanner.plan(c.copy(togetherStyle = TogetherStyle.YOUNGEST), 0).queue)
        // A mode naming an unknown child id falls back to the first child.
        assertEquals(listOf("a", "a"), QuizPlanner.plan(c.copy(mode = WatchMode(childId = "zz")), 0).queue)

        val capped = c.copy(wrongPenalty = 2, maxExtraQuestions = 3)
        var s = QuizSession("t", 0, listOf("b"))
        // A wrong answer from a puts a's retry plus two penalty questions ahead of the queue:
        // three a before b.
        s = QuizPlanner.onWrong(capped, s, "a")
        assertEquals(listOf("a", "a", "a", "b"), s.queue)
        // The second wrong answer adds the retry and only one penalty, because 2 of the cap of 3
        // are already used.
        s = QuizPlanner.onWrong(capped, s.copy(queue = listOf("b")), "a")
        assertEquals("one extra left in the cap", listOf("a", "a", "b"), s.queue)
        s = QuizPlanner.onWrong(capped, s.copy(queue = emptyList()), "a")
        // At the cap only the retry goes in, and extraAdded stays at 3, so retries do not count
        // against the cap.
        assertEquals(listOf("a"), s.queue)
        assertEquals(3, s.extraAdded["a"])
        // Under the config's default cap, the same count of 3 does not block two more penalties.
        assertEquals(listOf("a", "a", "a"), QuizPlanner.onWrong(c.copy(wrongPenalty = 2), s.copy(queue = emptyList()), "a").queue)
    }

    @Test fun mathKeepsItsCarryRuleBoundsAndDistinctDistractors() {
        // Carry and borrow are found in the tens as well as the ones: 50 + 60 carries in the tens,
        // and 105 − 10 borrows there because 0 < 1.
        assertTrue(MathGenerator.hasCarry(18, 5)); assertFalse(MathGenerator.hasCarry(12, 7)); assertTrue(MathGenerator.hasCarry(50, 60))
        assertTrue(MathGenerator.hasBorrow(32, 5)); assertFalse(MathGenerator.hasBorrow(38, 15)); assertTrue(MathGenerator.hasBorrow(105, 10))
        val gen = MathGenerator(Random(1))
        repeat(300) {
            val q = gen.generate(MathParams(listOf(MathOp.ADD, MathOp.SUB), 99, carry = false))
            // The text has the form "a op b = ?", so splitting on spaces gives the operands.
            val (a, op, b) = q.text.removeSuffix(" = ?").split(" ")
            val x = a.toInt(); val y = b.toInt()
            assertFalse(q.text, if (op == "+") MathGenerator.hasCarry(x, y) else MathGenerator.hasBorrow(x, y))
            assertEquals(if (op == "+") x + y else x - y, q.options[q.answer].toInt())
            // Sums stay within the max of 99, while differences are not checked against it.
            assertTrue(x + y <= 99 || op == "-")
            assertEquals(4, q.options.toSet().size)
        }
        repeat(50) {
            val cmp = gen.generate(MathParams(listOf(MathOp.COMPARE), 20))
            val (a, b) = cmp.text.split(" ○ ").map { it.toInt() }
            assertEquals(cmp.options[cmp.answer], if (a > b) ">" else if (a < b) "<" else "=")
            val count = gen.generate(MathParams(listOf(MathOp.COUNT), 30))
            // A count question shows the items as its text, and the answer is their number in code
            // points, so a character made of two chars still counts once.
            assertEquals(count.text.codePointCount(0, count.text.length), count.options[count.answer].toInt())
            val mul = gen.generate(MathParams(listOf(MathOp.MUL), 20, mulMax = 5))
            // Products stay within the max of 20 even with mulMax at 5.
            assertTrue(mul.text, mul.options[mul.answer].toInt() <= 20)
        }
        // All three distractors differ from the answer 1, and none falls below minValue.
        val d = gen.distractors(1, 2, minValue = 1)
        assertEquals(3, d.size); assertTrue(d.none { it == 1 || it < 1 })
    }

    @Test fun wordProblemsDrawOnlyTheirLevelsTypesAndAnswerRight() {
        val gen = WordProblemGenerator(Random(2))
        // Each fixed level is checked against its own weight table, and RANDOM is tried once at
        // the end.
        for (level in WordLevel.entries.filter { it != WordLevel.RANDOM }) {
            val types = WordProblemGenerator.LEVEL_WEIGHTS.getValue(level).keys
            repeat(40) {
                val q = gen.generate(level)
                // The second dash-separated part of the id is the question type, and it must be
                // one of the level's weighted types.
                assertTrue(q.id, q.id.removePrefix("word-").substringBefore('-') in types)
                assertEquals(4, q.options.toSet().size)
                // The fourth part of the id is the correct option up to its first space, so the id
                // carries the answer.
                assertEquals("word-${q.id.split('-')[1]}-${q.id.split('-')[2]}-${q.options[q.answer].substringBefore(' ')}", q.id)
            }
        }
        assertEquals(4, gen.generate(WordLevel.RANDOM).options.size)
    }

    /**
     * Four two-line poems, one for each grade from G1 to G4, all in term 1.
     */
    private val poems = (1..4).map { BankPoem("p$it", "T$it", "Au$it", "唐", listOf("第${it}一句诗", "第${it}二句诗"), "G${it}", term = 1) }

    @Test fun poemsAndCharsAreAskedByGradeAndTerm() {
        val pg = PoemQuizGenerator(Random(3))
        assertNull(pg.generate("b", poems, null, null))
        // Asking for G2 term 1 takes poems of both G1 and G2, so earlier grades stay in the pool.
        assertEquals(listOf("p1", "p2"), pg.eligible(poems, "G2", 1).map { it.id })
        // p5, a G2 poem for term 2, is left out when G1 term 2 is asked, while p1 from G1 term 1
        // stays.
        assertEquals(listOf("p1"), pg.eligible(poems + poems[1].copy(id = "p5", term = 2), "G1", 2).map { it.id })
        repeat(30) {
            val q = pg.generate("b", poems, "G4", 1)!!
            assertEquals("b", q.source)
            // Every answer is one of a poem's lines, its author, or its title in book-title marks.
            assertTrue(q.text, q.options[q.answer].let { a -> poems.any { p -> a in p.lines || a == p.author || a == "《${p.title}》" } })
        }

        val chars = listOf(BankChar("山", "shān", listOf("大山"), listOf("sān", "shàn", "sháng"), "K3"),
            BankChar("水", "shuǐ", listOf("喝水"), listOf("suǐ", "shuí", "shuì"), "G1"),
            BankChar("火", "huǒ", listOf("火车"), listOf("huō", "fǒ", "huò"), "G1"),
            BankChar("木", "mù", listOf("木头"), listOf("mū", "nù", "mǔ"), "G1"))
        val cg = CharQuizGenerator(Random(4))
        // At K3 only the first character is eligible, and only the read kind is asked, always in
        // the same form.
        val kinder = (1..20).map { cg.generate("c", chars, "K3", null)!! }
        assertTrue(kinder.all { it.id.endsWith("/read") && it.text == "山\n这个字怎么读？" })
        val school = (1..60).map { cg.generate("c", chars, "G1", 1)!! }
        // Sixty G1 questions use all three kinds.
        assertEquals(setOf("read", "pick", "fill"), school.map { it.id.substringAfterLast('/') }.toSet())
        for (q in school) {
            assertEquals(q.text, q.text.count { it == '（' }, q.text.count { it == '）' })
            // A fill question puts a full-width underscore blank before the first full-width
            // bracket.
            if (q.id.endsWith("/fill")) assertTrue(q.text, q.text.substringBefore('（').contains('＿'))
            // A read question at school age shows one character, bracketed text, a line break and
            // the fixed prompt.
            if (q.id.endsWith("/read")) assertTrue(q.text, Regex(".（.+）\n这个字怎么读？").matches(q.text))
        }
    }

    /**
     * Builds a zip in memory with one entry per name and byte pair, in the given order.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b) } }
    }.toByteArray()

    @Test fun bankStoreRefusesBadZipsAndPicksWithoutRepeatingItself() {
        // A new temp directory keeps the imports apart from other tests, and seed 5 fixes the
        // order of picks.
        val store = BankStore(kotlin.io.path.createTempDirectory().toFile(), Random(5))
        // Question 1 needs i.png inside the zip. Question 2 has an audio path that reaches out of
        // the bank through "../".
        val pic = """{"id":"p","name":"P","questions":[{"id":"1","image":"i.png","options":["a","b","c"],"answer":2},
            {"id":"2","text":"t","audio":"../x.mp3","options":["x","y"],"answer":0}]}""".toByteArray()
        fun refused(bytes: ByteArray) = runCatching { store.importZip(bytes) }.exceptionOrNull()?.message
        // Each broken zip is refused with its own message. The size check uses a single entry of
        // MAX_ZIP_BYTES + 1 bytes.
        assertEquals("bad path in zip: ../i.png", refused(zip("bank.json" to pic, "../i.png" to byteArrayOf(1))))
        assertEquals("missing images: i.png", refused(zip("bank.json" to pic)))
        assertEquals("bank.json not found at zip root", refused(zip("sub/bank.json" to pic)))
        assertEquals("zip too large", refused(zip("bank.json" to pic, "big" to ByteArray(BankStore.MAX_ZIP_BYTES + 1))))
        // None of the refused imports left bank p behind.
        assertFalse(store.exists("p"))

        store.importZip(zip("bank.json" to pic, "i.png" to byteArrayOf(1)))
        var last = ""
        repeat(20) {
            val q = store.pick("p")!!
            assertTrue("never the same question twice in a row", q.id != last)
            last = q.id
            // A picked id is the bank id, a slash and the question id, and the image path names a
            // file on disk.
            if (q.id == "p/1") { assertEquals("c", q.options[q.answer]); assertTrue(java.io.File(q.image!!).isFile) }
            else { assertEquals("x", q.options[q.answer]); assertNull("no path out of the bank", q.audio) }
        }
        // An id that climbs out of the store is not deleted.
        assertFalse(store.delete("../p"))
        assertTrue(store.delete("p"))
        assertNull(store.pick("p"))
    }

    @Test fun updateManifestIsParsedStrictlyAndOfferedByDevicePrefixAndBucket() {
        // This manifest passes. The variants below each break one rule: a 63-character sha256, a
        // non-https url, a size of 0, or every field missing.
        val ok = """{"versionCode":18,"versionName":"x","url":"https://h/a.apk","size":5,"sha256":"${"a".repeat(64)}"}"""
        assertEquals(18, UpdateInfo.parse(ok)!!.versionCode)
        assertNull(UpdateInfo.parse(ok.replace("a".repeat(64), "a".repeat(63))))
        assertNull(UpdateInfo.parse(ok.replace("https://h/a.apk", "ftp://h/a.apk")))
        assertNull(UpdateInfo.parse(ok.replace("\"size\":5", "\"size\":0")))
        assertNull(UpdateInfo.parse("{}"))
        val info = UpdateInfo.parse(ok)!!
        // grayDevices matches by id prefix: tv-1 starts with tv-, and box-1 does not.
        assertTrue(info.copy(grayDevices = listOf("tv-")).offeredTo("tv-1"))
        assertFalse(info.copy(grayDevices = listOf("tv-")).offeredTo("box-1"))
        // A grayPercent equal to the device's bucket leaves it out, and one above it takes it in,
        // so a device is offered the update when its bucket is below grayPercent.
        val b = UpdateInfo.bucket("tv-1")
        assertFalse(info.copy(grayPercent = b).offeredTo("tv-1"))
        assertTrue(info.copy(grayPercent = b + 1).offeredTo("tv-1"))
    }
}
