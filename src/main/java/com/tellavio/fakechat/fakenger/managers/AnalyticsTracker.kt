/*
 * One shared instance turns each tracking call into a short line such as "event CLICK Home" and
 * hands it to log. log forwards the line to the debug log only while tracking is enabled.
 */
package com.tellavio.fakechat.fakenger.managers

import com.tellavio.fakechat.fakenger.utils.Logger

/**
 * Stand-in for the analytics service, which is not rebuilt: events only go to the local log
 * (Logger.logDebug).
 */
class AnalyticsTracker private constructor() {

    enum class EventAction { CLICK }

    /**
     * Each screen carries a display label, while trackScreen itself takes a plain string.
     */
    enum class Screen(val label: String) {
        CONTACTS("Contacts"), STATUS("Status"), CALL_LOG("Call log"), CONVERSATION("Conversation")
    }

    enum class ShareEvent { SHARE_INTENT }

    enum class AnalyticsEvent { INSTAGRAM, TWITTER }

    /**
     * Starts true; setEnabled affects only calls made after it.
     */
    private var trackingEnabled = true

    fun trackEvent(action: EventAction) {
        log("event $action")
    }

    fun trackEvent(label: String, action: EventAction) {
        log("event $action $label")
    }

    fun trackScreen(screen: String) {
        log("screen $screen")
    }

    fun trackShare(event: ShareEvent) {
        log("share $event")
    }

    fun track(event: AnalyticsEvent) {
        log("event $event")
    }

    fun setEnabled(enabled: Boolean) {
        trackingEnabled = enabled
    }

    fun setMediaPickerFailed(failed: Boolean) {
        // A false flag logs nothing.
        if (failed) {
            log("media_picker_failed")
        }
    }

    private fun log(line: String) {
        if (trackingEnabled) {
            Logger.logDebug(line)
        }
    }

    companion object {
        private val instance = AnalyticsTracker()

        fun get(): AnalyticsTracker = instance
    }
}
