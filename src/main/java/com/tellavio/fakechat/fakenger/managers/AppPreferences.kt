/*
 * Wraps one SharedPreferences file with typed getters and setters; every setter uses apply, so it
 * returns at once and the save happens in the background. The companion keeps a single instance
 * built from the application context, and getInstance throws until init has created it.
 */
package com.tellavio.fakechat.fakenger.managers

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.pm.PackageInfoCompat
import com.tellavio.fakechat.fakenger.pro.R

/**
 * App settings kept in the "app_preferences" SharedPreferences. init must run first
 * (FakengerApplication.onCreate).
 */
class AppPreferences private constructor(private val prefs: SharedPreferences) {

    var isNewLayout: Boolean
        get() = prefs.getBoolean("new_layout", false)
        set(value) = prefs.edit().putBoolean("new_layout", value).apply()

    /**
     * A tab index, 0 when never stored.
     */
    var startTab: Int
        get() = prefs.getInt("start_tab", 0)
        set(value) = prefs.edit().putInt("start_tab", value).apply()

    /**
     * True at most once per versionCode: the reported version is stored. A fresh install stores
     * its version and gets false.
     */
    fun hasNewChangelog(context: Context): Boolean {
        // Reads the installed versionCode as a long, covering both the old int code and the newer
        // combined code.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val current = PackageInfoCompat.getLongVersionCode(packageInfo)
        if (!prefs.contains("changelog_version")) {
            prefs.edit().putLong("changelog_version", current).apply()
            return false
        }
        // With 41 stored and 42 installed, this stores 42 and returns true, and the next call
        // returns false; a stored value above the installed one returns false and is left
        // unchanged.
        if (prefs.getLong("changelog_version", 0L) < current) {
            prefs.edit().putLong("changelog_version", current).apply()
            return true
        }
        return false
    }

    fun isDarkMode(): Boolean = prefs.getBoolean("dark_mode", false)

    fun setDarkMode(value: Boolean) {
        prefs.edit().putBoolean("dark_mode", value).apply()
    }

    /**
     * True picks through BaseActivity's camera/gallery picker, false through the app's own picker
     * screens.
     */
    fun cameraGalleryEnabled(): Boolean = prefs.getBoolean("camera_gallery", true)

    fun setCameraGalleryEnabled(value: Boolean) {
        prefs.edit().putBoolean("camera_gallery", value).apply()
    }

    /**
     * The default is the resource id R.color.conversation_color_1, not a resolved colour value.
     */
    fun getThemeColor(): Int = prefs.getInt("theme_color", R.color.conversation_color_1)

    fun setThemeColor(color: Int) {
        prefs.edit().putInt("theme_color", color).apply()
    }

    /**
     * Null when never set.
     */
    fun isRealMode(): Boolean? =
        if (prefs.contains("real_mode")) prefs.getBoolean("real_mode", false) else null

    fun setRealMode(value: Boolean) {
        prefs.edit().putBoolean("real_mode", value).apply()
    }

    fun isRepeatAutoConversation(): Boolean = prefs.getBoolean("repeat_auto_conversation", false)

    fun setRepeatAutoConversation(value: Boolean) {
        prefs.edit().putBoolean("repeat_auto_conversation", value).apply()
    }

    companion object {
        private var instance: AppPreferences? = null

        /**
         * Calling init again replaces the instance with a new one over the same file.
         */
        fun init(context: Context) {
            instance = AppPreferences(
                context.applicationContext.getSharedPreferences("app_preferences", Context.MODE_PRIVATE))
        }

        fun getInstance(): AppPreferences =
            instance ?: throw IllegalStateException("AppPreferences.init has not been called")
    }
}
