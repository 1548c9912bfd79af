package com.bellavik.tvquiz

import com.bellavik.tvquiz.model.appJson
import java.security.MessageDigest
import kotlinx.serialization.Serializable

/**
 * 远程版本清单（tvquiz.json）的模型。
 *
 * 灰度：grayDevices 非空时只有 deviceId 以其中某项开头的设备，且 [bucket] 落在 grayPercent 内的设备，
 * 才算"有这个版本"([offeredTo])。[parse] 只校验字段合法。
 */
@Serializable
data class UpdateInfo(
    /** 新安装包的 versionCode。 */
    val versionCode: Int,
    val versionName: String,
    /** 安装包下载地址(http/https)。 */
    val url: String,
    /** 安装包字节数。 */
    val size: Long,
    /** 安装包的 sha256(64 位 hex)。 */
    val sha256: String,
    val notes: String = "",
    /** 灰度：非空时，只有名单里的设备/品牌(deviceId 起始匹配)能拿到更新。 */
    val grayDevices: List<String> = emptyList(),
    /** 灰度百分比(0–100)，按设备稳定哈希取桶。默认 100=全量。 */
    val grayPercent: Int = 100,
) {
    /** 这份清单对 [deviceId] 可见(能下载)。 */
    fun offeredTo(deviceId: String): Boolean {
        // An empty list means no device filter; otherwise both checks must pass.
        if (grayDevices.isNotEmpty() && grayDevices.none { deviceId.startsWith(it) }) return false
        // A device is kept only when its bucket is below grayPercent, so 0 offers no device and
        // 100 or more skips this check.
        if (grayPercent < 100 && bucket(deviceId) >= grayPercent) return false
        return true
    }

    companion object {
        /** 设备 → 0..99 的稳定桶。sha256 取前三字节当 hex 整数 %100 → 同设备永远同一桶。 */
        fun bucket(deviceId: String): Int {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(deviceId.toByteArray(Charsets.UTF_8))
            // Three bytes give 0..16777215, so the value fits a Long; e.g. bytes 01 02 03 become
            // 66051, bucket 51.
            val v = digest.take(3).joinToString("") { "%02x".format(it) }.toLong(16)
            return (v % 100).toInt()
        }

        /** 解析 tvquiz.json。无效/字段不全/sha256 格式不对 → null。 */
        fun parse(text: String): UpdateInfo? {
            val info = runCatching { appJson.decodeFromString(serializer(), text) }.getOrNull()
                ?: return null
            // grayPercent is not range-checked here.
            val ok = info.versionCode > 0 &&
                info.url.matches(Regex("https?://\\S+")) &&
                info.size > 0 &&
                info.sha256.matches(Regex("[0-9a-fA-F]{64}"))
            return if (ok) info else null
        }
    }
}
