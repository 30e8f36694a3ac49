/*
 * Runs once per process before any activity starts, giving AppPreferences and ProFeatures the
 * Application as their Context.
 */
package com.tellavio.fakechat.fakenger

import android.app.Application
import com.tellavio.fakechat.fakenger.managers.AppPreferences
import com.tellavio.fakechat.fakenger.managers.ProFeatures

/**
 * Sets up the preference holders before any activity reads them without a Context.
 */
class FakengerApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppPreferences.init(this)
        ProFeatures.init(this)
    }
}
