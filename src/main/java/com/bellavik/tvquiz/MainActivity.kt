/*
 * Builds the TV home screen in code: a title, a license or promo status line, a fixed mini-program
 * QR image with its hint, and an info block. The info block shows the pair code, paired phone
 * count, quiz on/off, version, any update notice and a missing-overlay-permission warning.
 * onCreate initializes Engine and Updater and starts QuizService, builds the views, then registers
 * as an Engine listener and requests a pair code. refresh redraws everything from Engine state and
 * reposts itself every 5 seconds on the main-thread handler. onResume, onPause and
 * onLicenseChanged clear pending callbacks first, so polling stops while paused.
 */
package com.bellavik.tvquiz

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 电视端首页：展示授权/内测状态、小程序码、配对码与运行状态。
 */
class MainActivity : Activity(), Engine.Listener {

    companion object {
        /**
         * Side length in pixels that qrColumn gives the square QR image.
         */
        private const val QR_PX = 320
    }

    private lateinit var licenseView: TextView
    private lateinit var info: TextView
    private lateinit var mpQrView: ImageView
    private lateinit var mpQrHint: TextView
    /**
     * Carries the self-reposting refresh loop; removeCallbacksAndMessages(null) on it cancels that
     * whole loop.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Engine, Updater and QuizService are set up before any view is built, so that
        // Engine.newPairCode below and refresh can read their state.
        Engine.init(this)
        Updater.init(this)
        QuizService.start(this)

        licenseView = TextView(this).apply {
            textSize = 32f
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.3f)
        }

        // 微信小程序码
        mpQrView = ImageView(this).apply {
            setPadding(16, 16, 16, 16)
            setBackgroundColor(Color.WHITE)
            setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.miniapp_code))
        }
        mpQrHint = TextView(this).apply {
            textSize = 24f
            setTextColor(0xFFB0C4FF.toInt())
            gravity = Gravity.CENTER
        }

        info = TextView(this).apply {
            textSize = 26f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.4f)
        }

        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(0xFF101830.toInt())
            addView(TextView(context).apply {
                text = "娃爱答题"
                textSize = 44f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
            })
            addView(licenseView)
            // The column wraps its content and is centered, with 12 px above and below it.
            addView(qrColumn(mpQrView, mpQrHint, QR_PX), LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER; topMargin = 12; bottomMargin = 12 })
            addView(info)
        })

        mpQrHint.text = "微信扫一扫\n用小程序管理"

        Engine.addListener(this)
        // Generates a fresh code each time the activity is created; the return value is ignored
        // here because refresh reads the code back through pairCodeOrNull.
        Engine.newPairCode()
    }

    override fun onResume() {
        super.onResume()
        handler.removeCallbacksAndMessages(null)   // 暂停时授权变更可能已排上一轮
        // Clearing the handler first means exactly one refresh is pending after this call, however
        // many were queued before.
        refresh()
    }

    override fun onPause() {
        // 只在前台可见时轮询刷新
        handler.removeCallbacksAndMessages(null)
        super.onPause()
    }

    override fun onDestroy() {
        Engine.removeListener(this)
        super.onDestroy()
    }

    override fun onLicenseChanged() {
        handler.removeCallbacksAndMessages(null)   // 取消已排定的下一轮刷新
        refresh()                                   // 立即重绘
    }

    /**
     * Each call posts its own next call, so any caller that also runs refresh must clear the
     * handler first, or the loops multiply.
     */
    private fun refresh() {
        // 顶部一行：激活码生效优先；否则按授权状态（有效/已过期/免费）展示。
        val st = Engine.license.status()
        val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val scan = "手机连同一个 Wi-Fi，微信扫上面的码，用小程序管理"
        // Branch order matters: an active promo wins over any license state. For example, with the
        // promo active and the state EXPIRED, the line still shows the activation-code text in the
        // same color as VALID.
        when {
            Engine.promo.active() -> {
                licenseView.setTextColor(0xFF9BE7A0.toInt())
                licenseView.text = "内测版（激活码）\n$scan"
            }
            st.state == LicenseGuard.State.VALID -> {
                licenseView.setTextColor(0xFF9BE7A0.toInt())
                licenseView.text = "内测版 · 有效期至 ${dayFmt.format(Date(st.expiresAtMs))}\n$scan"
            }
            st.state == LicenseGuard.State.EXPIRED -> {
                licenseView.setTextColor(0xFFFFB4A8.toInt())
                licenseView.text = "内测版已于 ${dayFmt.format(Date(st.expiresAtMs))} 到期\n$scan"
            }
            else -> {
                licenseView.setTextColor(0xFFB0C4FF.toInt())
                licenseView.text = "免费版\n$scan"
            }
        }
        // If there is no current code, a new one is generated on the spot.
        val code = Engine.pairCodeOrNull() ?: Engine.newPairCode()
        val overlay = Settings.canDrawOverlays(this)   // 没有悬浮窗权限就无法弹出答题
        info.text = buildString {
            append("配对码：$code（10 分钟内有效）")
            append("　　已配对手机：${Engine.pairedCount()} 台\n")
            append("答题：${if (Engine.enabled()) "开启" else "关闭"}")
            append("　　版本：${BuildConfig.VERSION_NAME}")
            // 有新版本时提示一行，由用户在手机上更新
            Updater.latest()?.let { append("\n有新版本 ${it.versionName}：在手机上点「我的 → 电视端版本」更新") }
            if (!overlay) append("\n⚠ 缺少悬浮窗权限，无法弹出答题")
        }
        // 每 5 秒刷新一次
        handler.postDelayed({ refresh() }, 5000)
    }

    /** 列向：二维码 + 引导文案，整列水平居中。 */
    private fun qrColumn(qr: ImageView, label: TextView, px: Int): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // The QR image is given fixed px by px layout params, so the bitmap is shown in that
            // square whatever the resource's own size.
            addView(qr, LinearLayout.LayoutParams(px, px))
            addView(label, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 8 })
        }
}
