/*
 * init() must come first: it binds the lateinit prefs that setTaps, setInterval and setSplit write
 * to, stamps the first launch once and adds a launch. showRateDialogIfNeeded adds the taps and
 * shows the dialog only when it is not done, launches plus taps reach min_uses (10 if unset),
 * min_days (5) have passed and any reminder is due. Rate now and No thanks end it, while Later
 * waits remind_days (2) and zeroes the taps.
 */
package com.tellavio.apprate

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

/**
 * Stand-in for the maker's rate-this-app library (com.tellavio.apprate), which is not served.
 * Counts launches and taps in SharedPreferences "apprate" and, when due, shows a plain dialog
 * that opens the store listing.
 */
class AppRate private constructor() {

    private lateinit var prefs: SharedPreferences

    fun init(activity: Activity): AppRate {
        prefs = prefs(activity)
        val editor = prefs.edit()
        if (!prefs.contains(FIRST_LAUNCH)) {
            editor.putLong(FIRST_LAUNCH, System.currentTimeMillis())
        }
        editor.putInt(LAUNCHES, prefs.getInt(LAUNCHES, 0) + 1).apply()
        return this
    }

    fun setTaps(taps: Int): AppRate {
        prefs.edit().putInt(MIN_USES, taps).apply()
        return this
    }

    fun setInterval(days: Int): AppRate {
        prefs.edit().putInt(MIN_DAYS, days).apply()
        return this
    }

    fun setSplit(days: Int): AppRate {
        prefs.edit().putInt(REMIND_DAYS, days).apply()
        return this
    }

    companion object {
        private const val PREFS = "apprate"
        private const val FIRST_LAUNCH = "first_launch"
        private const val LAUNCHES = "launches"
        private const val TAPS_COUNT = "taps_count"
        private const val MIN_USES = "min_uses"
        private const val MIN_DAYS = "min_days"
        private const val REMIND_DAYS = "remind_days"
        private const val REMIND_AT = "remind_at"
        private const val DONE = "done"
        private const val DAY_MS = 86_400_000L

        private val instance = AppRate()

        fun getInstance(): AppRate = instance

        // The dialog is built on the activity passed to showRateDialogIfNeeded, so it already
        // takes that activity's theme; nothing is stored here.
        fun applyDesign(activity: Activity) {
        }

        fun showRateDialogIfNeeded(activity: Activity, taps: Int, listener: DialogInterface.OnClickListener?): Boolean {
            val prefs = prefs(activity)
            val now = System.currentTimeMillis()
            val tapsCount = prefs.getInt(TAPS_COUNT, 0) + taps
            prefs.edit().putInt(TAPS_COUNT, tapsCount).apply()

            // first_launch unset (init not run yet) counts as now
            val days = (now - prefs.getLong(FIRST_LAUNCH, now)) / DAY_MS
            val due = !prefs.getBoolean(DONE, false) &&
                    prefs.getInt(LAUNCHES, 0) + tapsCount >= prefs.getInt(MIN_USES, 10) &&
                    days >= prefs.getInt(MIN_DAYS, 5) &&
                    now >= prefs.getLong(REMIND_AT, 0L)
            if (!due) {
                return false
            }

            val label = activity.applicationInfo.loadLabel(activity.packageManager)
            val onClick = DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        openStore(activity)
                        prefs.edit().putBoolean(DONE, true).apply()
                    }
                    DialogInterface.BUTTON_NEUTRAL -> {
                        val remindAt = System.currentTimeMillis() + prefs.getInt(REMIND_DAYS, 2) * DAY_MS
                        prefs.edit().putLong(REMIND_AT, remindAt).putInt(TAPS_COUNT, 0).apply()
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        prefs.edit().putBoolean(DONE, true).apply()
                    }
                }
                listener?.onClick(dialog, which)
            }
            AlertDialog.Builder(activity)
                .setTitle("Rate $label")
                .setMessage("If you enjoy using $label, please take a moment to rate it.")
                .setPositiveButton("Rate now", onClick)
                .setNeutralButton("Later", onClick)
                .setNegativeButton("No thanks", onClick)
                .show()
            return true
        }

        private fun openStore(activity: Activity) {
            val id = activity.packageName
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
            } catch (e: ActivityNotFoundException) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id")))
            }
        }

        private fun prefs(context: Context): SharedPreferences =
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
}
