/*
 * Drives the app's screens under Robolectric: the home activity held by TvApp, a QuizActivity
 * built directly, and Engine's tick, which counts screen-on time. texts gathers the text of every
 * TextView under a view into one string, button labels included, since Button extends TextView.
 * Between steps the tests call tv.pass with a duration or tv.idle before they read the screen
 * again. Engine is shared, so settings switched off here are switched back on at the end.
 */
package com.bellavik.tvquiz

import android.view.View
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home screen, the quiz by timer and the quiz screen. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val tv = TvApp()

    @After fun close() = tv.close()

    private fun texts(v: View) = v.findViewsWithType<TextView>().joinToString("\n") { it.text }

    private fun buttons(v: View) = v.findViewsWithType<Button>()

    @Test fun homeScreenShowsStateAndRedrawsOnLicenceChange() {
        val root = tv.home.get().window.decorView
        val shown = texts(root)
        assertTrue(shown, shown.contains("娃爱答题") && shown.contains("免费版"))
        // The pair code and phone count are read from Engine, so the screen must show exactly
        // Engine's values.
        assertTrue(shown.contains("配对码：${Engine.pairCodeOrNull()}") && shown.contains("已配对手机：${Engine.pairedCount()} 台"))
        assertTrue(shown.contains("答题：开启") && shown.contains("版本：0.5.1") && shown.contains("缺少悬浮窗权限"))
        assertEquals(1, root.findViewsWithType<android.widget.ImageView>().size)

        val phones = Engine.pairedCount()
        val token = tv.pair()
        assertEquals(200, tv.api("POST", "/api/promo", """{"code":"666888"}""", token).code)
        // Lets the redraw that follows the activation and the new pairing run before the screen is
        // read again.
        tv.idle()
        val after = texts(root)
        assertTrue(after, after.contains("内测版（激活码）") && after.contains("已配对手机：${phones + 1} 台"))
    }

    @Test fun timerOpensTheQuizAfterIntervalOfScreenOnTime() {
        val token = tv.pair()
        assertEquals(200, tv.api("PUT", "/api/config", """{"intervalSec":10}""", token).code)
        // Five seconds of a ten-second interval start nothing. Six more make eleven, past the
        // interval.
        tv.pass(Duration.ofSeconds(5))
        assertEquals(null, Engine.session())
        tv.pass(Duration.ofSeconds(6))
        assertEquals("timer", Engine.session()?.reason)
        assertEquals(QuizActivity::class.java.name, tv.started()?.component?.className)
    }

    @Test fun quizScreenAsksUntilDoneAddingPenaltiesForWrongAnswers() {
        Engine.startSession("remote")
        val quiz = Robolectric.buildActivity(QuizActivity::class.java).setup()
        val root = quiz.get().window.decorView
        val q = Engine.currentItem()!!.question
        assertTrue(texts(root).contains(q.text))
        val options = buttons(root)
        assertEquals(q.options, options.map { it.text.toString() })

        // answer + 1 modulo the option count picks a different option whenever there are at least
        // two, so this click is wrong.
        options[(q.answer + 1) % options.size].performClick()   // wrong: a penalty question follows
        assertTrue(texts(root).contains("答错了"))
        tv.pass(Duration.ofSeconds(2))
        var asked = 1
        // Each remaining question is answered correctly until the activity finishes.
        while (!quiz.get().isFinishing) {
            val next = Engine.currentItem()!!.question
            buttons(root)[next.answer].performClick()
            tv.pass(Duration.ofSeconds(2))
            asked++
        }
        // One wrong answer led to three questions in all, and each answer was recorded under
        // today's key.
        assertEquals(3, asked)
        assertEquals(3, Engine.records(Engine.todayKey()).size)
        quiz.get().onBackPressed()
        assertNotNull(quiz.get())
    }

    @Test fun quizScreenClosesWhenTheQuizIsSwitchedOff() {
        Engine.startSession("remote")
        val quiz = Robolectric.buildActivity(QuizActivity::class.java).setup()
        quiz.get().onBackPressed()
        assertFalse("back does not skip the quiz", quiz.get().isFinishing)
        // Switching the quiz off closes the screen once pending work runs.
        Engine.setEnabled(false)
        tv.idle()
        assertTrue(quiz.get().isFinishing)
        Engine.setEnabled(true)
    }

    @Test fun nobodyAnsweringFiresAutoOffAndShowsWhyItFailed() {
        Engine.setAutoOff(true, AutoOff.Action.SLEEP)
        Engine.setAutoOffAdb("ok")   // as a working adb shell left it; nothing listens on 5555 now
        Engine.startSession("remote")
        val quiz = Robolectric.buildActivity(QuizActivity::class.java).setup()
        // Three minutes without an answer fire auto-off.
        tv.pass(Duration.ofMinutes(3))
        // The failure text can appear later, so the test polls for up to ten real seconds, running
        // pending work every 50 ms.
        val deadline = System.currentTimeMillis() + 10_000
        while (!texts(quiz.get().window.decorView).contains("自动关机失败") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50); tv.idle()
        }
        assertTrue(texts(quiz.get().window.decorView).contains("自动关机失败：network debugging is off"))
    }

    @Test fun tickCountsScreenOnTimeOnlyWhileAQuizCouldStart() {
        // pass(0) clears any pass, so the ticks below are counted.
        Engine.setConfig(Engine.config().copy(intervalSec = 60))
        Engine.pass(0)
        val day = Engine.watchMs(Engine.todayKey())
        assertFalse(Engine.tick(120_000, false))
        assertEquals("screen off is not watching", day, Engine.watchMs(Engine.todayKey()))
        Engine.setEnabled(false)
        // With the quiz off, the day total grows but the interval count stays at 0.
        assertFalse(Engine.tick(120_000, true))
        assertEquals("the day counts, the interval does not", day + 120_000, Engine.watchMs(Engine.todayKey()))
        assertEquals(0, Engine.watchedMs())
        Engine.setEnabled(true)
        // 59 s and then 1 s reach the 60 s interval, and that second tick returns true.
        assertFalse(Engine.tick(59_000, true))
        assertTrue(Engine.tick(1_000, true))
        assertFalse("one quiz at a time", Engine.tick(60_000, true))
        // Starting the quiz reset the interval count, and the time that passed while the quiz was
        // open was not added.
        assertEquals(0, Engine.watchedMs())
        // A five-minute pass closes the open quiz and stops the next tick from starting one.
        Engine.pass(5)
        assertEquals(null, Engine.session())
        assertFalse(Engine.tick(120_000, true))
        Engine.pass(0)
    }

    @Test fun logGoesToLogcatAndPocLog() {
        L.i("hello from the test")
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("TvQuiz").any { it.msg == "hello from the test" })
        val file = L::class.java.getDeclaredField("file").apply { isAccessible = true }.get(L) as java.io.File
        assertEquals("poc.log", file.name)
        assertTrue(file.readText().contains(" I hello from the test\n"))
    }
}
