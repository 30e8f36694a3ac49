/*
 * A non-cancelable dialog with two tappable rows, one per social network. Each row opens that
 * network's profile page through ClickUtils, records the matching analytics event, and then closes
 * the dialog. The newInstance factory stores the request code.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.tellavio.fakechat.fakenger.managers.AnalyticsTracker
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.utils.ClickUtils

import kotlinx.android.synthetic.main.dialog_follow_us.*

class FollowUsDialog: BaseDialog(), View.OnClickListener {


    private fun setupClicks() {
        rlInstagram.setOnClickListener(this)
        rlTwitter.setOnClickListener(this)
    }

    private fun storeArguments(requestCode: Int) {
        setRequestCode(requestCode)
        // Because the dialog cannot be cancelled, tapping one of the rows is the only way to close
        // it.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_follow_us, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupClicks()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onClick(view: View) {
        when (view.id) {
            // If opening the page or tracking throws, the error is only logged and the dialog
            // still dismisses.
            R.id.rlInstagram -> {
                try {
                    ClickUtils.openUrl(activity, "https://www.instagram.com/example_studio/")
                    AnalyticsTracker.get().track(AnalyticsTracker.AnalyticsEvent.INSTAGRAM)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                dismiss()
            }
            R.id.rlTwitter -> {
                try {
                    ClickUtils.openUrl(activity, "https://twitter.com/example_studio")
                    AnalyticsTracker.get().track(AnalyticsTracker.AnalyticsEvent.TWITTER)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                dismiss()
            }
        }
    }

    companion object {

        /**
         * Use this instead of the constructor, because it sets the request code and turns off
         * cancelling.
         */
        fun newInstance(requestCode: Int): FollowUsDialog {
            val dialog: FollowUsDialog = FollowUsDialog()
            dialog.storeArguments(requestCode)
            return dialog
        }
    }
}
