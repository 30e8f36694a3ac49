/*
 * One shared instance with no state; attach ignores the activity it gets, and every caller of get
 * receives the same object.
 */
package com.tellavio.fakechat.fakenger.managers

import android.app.Activity

/**
 * Stand-in for the ad service, which is not rebuilt: no ads are shown and no rewarded video is
 * ever offered.
 */
class AdManager private constructor() {

    @Suppress("UNUSED_PARAMETER")
    fun attach(activity: Activity) {
    }

    /**
     * False: with no rewarded video, the "keep us motivated" prompt never opens.
     */
    fun shouldShowMotivation(): Boolean = false

    companion object {
        private val instance = AdManager()

        fun get(): AdManager = instance
    }
}
