/*
 * Builds TapTargetView overlays around a view. The full showShowcase sets up the target and
 * forwards each overlay event to the caller's ShowcaseListener after dismissing, passing the
 * original anchor view rather than the overlay. One shared instance also carries a pending flag
 * that callers read and clear through shouldShow and setShouldShow.
 */
package com.tellavio.fakechat.fakenger.managers

import android.app.Activity
import android.view.View
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView

/**
 * First-run tap targets (TapTargetView). Listener callbacks receive the anchor view.
 */
class ShowcaseHelper private constructor() {

    interface ShowcaseListener {
        fun onTargetClick(view: View)
        fun onOuterCircleClick(view: View)
        fun onTargetCancel(view: View)
        fun onTargetLongClick(view: View)
    }

    // At most one of MainActivity's one-off showcases per run.
    private var showcasePending = true

    fun shouldShow(): Boolean = showcasePending

    /**
     * Nothing here sets it back to true after a false, so once cleared it stays cleared for the
     * process.
     */
    fun setShouldShow(value: Boolean) {
        showcasePending = value
    }

    /**
     * radius is in dp.
     */
    fun showShowcase(activity: Activity, target: View, title: String, description: String, cancelable: Boolean,
                     transparentTarget: Boolean, drawShadow: Boolean, radius: Int, listener: ShowcaseListener) {
        val tapTarget = TapTarget.forView(target, title, description)
            .cancelable(cancelable)
            .transparentTarget(transparentTarget)
            .drawShadow(drawShadow)
            .targetRadius(radius)
        // Every callback dismisses the overlay first, passing true only when the target itself was
        // tapped or long-pressed, then calls the listener with the anchor view.
        TapTargetView.showFor(activity, tapTarget, object : TapTargetView.Listener() {
            override fun onTargetClick(view: TapTargetView) {
                view.dismiss(true)
                listener.onTargetClick(target)
            }

            override fun onOuterCircleClick(view: TapTargetView) {
                view.dismiss(false)
                listener.onOuterCircleClick(target)
            }

            override fun onTargetCancel(view: TapTargetView) {
                view.dismiss(false)
                listener.onTargetCancel(target)
            }

            // No super call: the default would also fire onTargetClick.
            override fun onTargetLongClick(view: TapTargetView) {
                view.dismiss(true)
                listener.onTargetLongClick(target)
            }
        })
    }

    fun showShowcase(activity: Activity, target: View, title: String, description: String, cancelable: Boolean,
                     transparentTarget: Boolean, drawShadow: Boolean, listener: ShowcaseListener) {
        // 44 is the radius used when none is given.
        showShowcase(activity, target, title, description, cancelable, transparentTarget, drawShadow, 44, listener)
    }

    /**
     * No description and no listener: a tap just dismisses it.
     */
    fun showSimpleShowcase(activity: Activity, target: View, title: String, cancelable: Boolean, radius: Int) {
        // Uses TapTargetView's defaults for everything except cancelability and radius.
        TapTargetView.showFor(activity, TapTarget.forView(target, title).cancelable(cancelable).targetRadius(radius))
    }

    companion object {
        private val instance = ShowcaseHelper()

        fun getInstance(): ShowcaseHelper = instance
    }
}
