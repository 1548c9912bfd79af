/*
 * Quiz screen built in code that walks Engine's current session. show renders Engine.currentItem,
 * and each option button passes its index to choose. choose sends that index to Engine.answer,
 * shows the verdict for FEEDBACK_MS, then shows the next item or finishes. The activity listens to
 * Engine so a closed session finishes it. An idle timer, re-armed for every item, fires AutoOff
 * when no one answers. One main-thread Handler carries both the idle timer and the feedback delay,
 * and onDestroy clears both.
 */
package com.bellavik.tvquiz

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File

/**
 * 答题页：盖在正在看的节目上，答完（含答错加的题）才关闭；返回键跳不过。
 * 一直没人答且自动关机可用时，让电视休眠/关机。
 */
class QuizActivity : Activity(), Engine.Listener {

    companion object {
        private const val FEEDBACK_MS = 1200L
        /**
         * 3 × 60 × 1000 = 180000 ms, so three minutes with no answer.
         */
        private const val IDLE_MS = 3 * 60 * 1000L
    }

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var childView: TextView
    private lateinit var titleView: TextView
    private lateinit var textView: TextView
    private lateinit var imageView: ImageView
    private lateinit var optionsView: LinearLayout
    private lateinit var noteView: TextView
    // 正在显示对错时不接受新的选择
    private var judging = false

    /**
     * Posted by show only when AutoOff.ready(). The failure text goes through runOnUiThread,
     * whatever thread AutoOff calls back on.
     */
    private val idle = Runnable {
        AutoOff.fire { msg -> runOnUiThread { noteView.text = "自动关机失败：$msg" } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Engine has to be initialised before show reads currentItem and config.
        Engine.init(this)

        childView = TextView(this).apply {
            textSize = 28f
            setTextColor(0xFFB0C4FF.toInt())
            gravity = Gravity.CENTER
        }
        titleView = TextView(this).apply {
            textSize = 30f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }
        textView = TextView(this).apply {
            textSize = 44f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.3f)
        }
        imageView = ImageView(this).apply { adjustViewBounds = true }
        optionsView = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        noteView = TextView(this).apply {
            textSize = 30f
            gravity = Gravity.CENTER
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(0xFF101830.toInt())
            addView(childView)
            addView(titleView)
            addView(textView)
            // The picture gets a fixed 480×320 slot centred in the column.
            addView(imageView, LinearLayout.LayoutParams(480, 320).apply { gravity = Gravity.CENTER })
            addView(optionsView)
            addView(noteView)
        })

        // Registered before the first show so a session closing from now on reaches
        // onSessionClosed. onDestroy removes the listener again.
        Engine.addListener(this)
        show()
    }

    /** 显示当前题；没有题了就关闭。 */
    private fun show() {
        // With no current item there is nothing to show, so the screen closes.
        val item = Engine.currentItem() ?: return finish()
        val q = item.question
        // Falls back to the raw childId when the config has no child with that id.
        childView.text = "${Engine.config().child(item.childId)?.name ?: item.childId}，该你答题啦"
        titleView.text = q.title.orEmpty()
        titleView.visibility = if (q.title == null) View.GONE else View.VISIBLE
        textView.text = q.text
        // A path that does not point to an existing file counts as no picture, so the view is
        // hidden.
        val image = q.image?.let { File(it) }?.takeIf { it.isFile }
        imageView.setImageBitmap(image?.let { BitmapFactory.decodeFile(it.path) })
        imageView.visibility = if (image == null) View.GONE else View.VISIBLE
        optionsView.removeAllViews()
        q.options.forEachIndexed { i, option ->
            optionsView.addView(Button(this).apply {
                text = option
                textSize = 32f
                // Each button captures its own index i, which is the index Engine.answer receives.
                setOnClickListener { choose(i) }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { setMargins(16, 16, 16, 16) })
        }
        // Focus goes to the first option so the remote can pick at once. With no options,
        // getChildAt returns null and nothing gets focus.
        optionsView.getChildAt(0)?.requestFocus()
        noteView.text = ""
        q.audio?.let { AudioPlayer.play(this, File(it)) }
        // 一直没人答才自动关机
        handler.removeCallbacks(idle)
        // Re-armed for every item, so the idle time counts from the latest question.
        if (AutoOff.ready()) handler.postDelayed(idle, IDLE_MS)
    }

    private fun choose(i: Int) {
        // Clicks during the feedback pause are dropped, so one question can't be answered twice.
        if (judging) return
        // A null result means Engine had nothing to answer, so the screen simply closes.
        val r = Engine.answer(i) ?: return finish()
        judging = true
        // Stops the idle timer so a shutdown can't fire while the verdict is on screen.
        handler.removeCallbacks(idle)
        AudioPlayer.stop()
        noteView.setTextColor(if (r.correct) 0xFF9BE7A0.toInt() else 0xFFFFB4A8.toInt())
        noteView.text = if (r.correct) "✓ 答对了" else "✗ 答错了"
        handler.postDelayed({
            judging = false
            // r.done ends the screen. Otherwise the next item, which may be an added one, is
            // shown.
            if (r.done) finish() else show()
        }, FEEDBACK_MS)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // During the feedback pause the delayed callback will call show itself, so a new intent
        // then changes nothing.
        if (!judging) show()
    }

    /** 关了答题或放行时由 Engine 通知。 */
    override fun onSessionClosed() = finish()

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 不能用返回键跳过答题
    }

    override fun onDestroy() {
        Engine.removeListener(this)
        // Passing null removes every pending callback, including the feedback delay, so show and
        // finish never run after destruction.
        handler.removeCallbacksAndMessages(null)
        AudioPlayer.stop()
        super.onDestroy()
    }
}
