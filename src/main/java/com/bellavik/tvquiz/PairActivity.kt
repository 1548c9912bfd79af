/*
 * Full-screen TV page that shows the pair code while a phone connects. The code comes from the
 * intent extra, or else Engine's current code, and Engine listener callbacks replace it with a new
 * code or a success mark. The page closes itself in three ways: TIMEOUT_MS after creation, 1.5 s
 * after onPaired (which cancels the timeout), or as soon as it stops. The handler's callbacks are
 * cleared in onDestroy along with the listener.
 */
package com.bellavik.tvquiz

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 配对页：手机发起配对时在电视上显示配对码。
 *
 * 配对成功、超时或被盖到后台时自己关闭，不长期占着前台。
 */
class PairActivity : Activity(), Engine.Listener {

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var codeView: TextView
    private lateinit var hintView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initializes Engine here too, so it is ready even if this is the first activity created.
        Engine.init(this)

        codeView = TextView(this).apply {
            textSize = 120f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            typeface = Typeface.MONOSPACE
            letterSpacing = 0.15f
        }
        hintView = TextView(this).apply {
            textSize = 30f
            setTextColor(0xFFB0C4FF.toInt())
            gravity = Gravity.CENTER
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(0xFF101830.toInt())
            addView(TextView(context).apply {
                text = "手机正在连接电视"
                textSize = 40f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
            })
            addView(codeView)
            addView(hintView)
        })

        Engine.addListener(this)
        // 没有随 Intent 带来配对码时，显示当前配对码（可能为空）。
        show(intent?.getStringExtra(EXTRA_CODE))

        // 超时后自己关闭
        handler.postDelayed({ finish() }, TIMEOUT_MS)
    }

    /**
     * A new intent swaps in its code but does not restart the timeout.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        show(intent.getStringExtra(EXTRA_CODE))
    }

    private fun show(code: String?) {
        // Falls back from the extra to Engine's current code, then to an empty string.
        codeView.text = code ?: Engine.pairCodeOrNull() ?: ""
        hintView.text = "在手机上输入这个配对码（10 分钟内有效）\n按返回键关闭"
    }

    override fun onPairRequested(code: String) = show(code)

    override fun onPaired(deviceName: String) {
        codeView.text = "✓"
        hintView.text = "已连接"
        // 配对成功后稍候关闭
        handler.removeCallbacksAndMessages(null)
        // Cleared first so the pending timeout finish does not run alongside this one.
        handler.postDelayed({ finish() }, 1500)
    }

    override fun onStop() {
        super.onStop()
        // 退到后台即关闭
        finish()
    }

    override fun onDestroy() {
        Engine.removeListener(this)
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        const val EXTRA_CODE = "code"
        /**
         * 3 × 60 × 1000 = 180_000 ms.
         */
        private const val TIMEOUT_MS = 3 * 60 * 1000L
    }
}
