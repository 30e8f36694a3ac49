/*
 * Keeps one instance over the "pro_features" file. The held prefs serve the rate and watermark
 * flags, while isShown and setShown open the same file through the context they are given. Because
 * purchased is a constant false, the watermark is always on.
 */
package com.tellavio.fakechat.fakenger.managers

import android.content.Context
import android.content.SharedPreferences

/**
 * Pro state and one-off flags (tutorials, notices), kept in the "pro_features" SharedPreferences.
 *
 * Stand-in for app-store billing, which is not rebuilt: the purchase state is always unpaid. It
 * lives in memory only and is never stored or set.
 */
class ProFeatures private constructor(private val prefs: SharedPreferences) {

    private val purchased = false

    /**
     * Unknown keys read as false, so a tutorial counts as unseen until setShown stores true.
     */
    fun isShown(context: Context, key: String): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(key, false)

    fun setShown(context: Context, key: String, value: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
    }

    /**
     * Nothing sets it, so the rate prompt is configured on every start.
     */
    val isRateSetupDone: Boolean
        get() = prefs.getBoolean("rate_setup_done", false)

    fun isWatermarkEnabled(): Boolean = !purchased

    /**
     * True until setShowWatermarkNotice(false) is stored, as long as the watermark is on.
     */
    fun shouldShowWatermarkNotice(): Boolean =
        isWatermarkEnabled() && prefs.getBoolean("show_watermark_notice", true)

    fun setShowWatermarkNotice(show: Boolean) {
        prefs.edit().putBoolean("show_watermark_notice", show).apply()
    }

    companion object {
        private const val PREFS_NAME = "pro_features"
        private var instance: ProFeatures? = null

        /**
         * Uses the application context, so the instance does not hold any activity.
         */
        fun init(context: Context) {
            instance = ProFeatures(context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
        }

        fun getInstance(): ProFeatures =
            instance ?: throw IllegalStateException("ProFeatures.init has not been called")
    }
}
