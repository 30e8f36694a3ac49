/*
 * A non-cancelable dialog with one text field, an optional title, prefilled text and a hint. OK
 * passes the text, request code and caller tag to the listener, and Cancel reports the request
 * code. newInstance stores all settings in fields, and setupViews applies them once the layout is
 * inflated. Both buttons hide the keyboard before dismissing.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.utils.ClickUtils
import com.tellavio.fakechat.fakenger.utils.Logger

import kotlinx.android.synthetic.main.dialog_edit_text.*

class EditTextDialog : BaseDialog(), View.OnClickListener {

    private var listener: EditResultListener? = null
    private var title: String? = null
    private var initialText: String? = null
    // When true, the empty-text check in submit is skipped; nothing here disables editing.
    private var readOnly: Boolean = false
    // An opaque value handed back unchanged in onConfirmed; it can be set with setTag any time
    // before OK.
    private var tag: Any? = null
    private var hint: String? = null


    interface EditResultListener {
        fun onConfirmed(requestCode: Int, text: String, tag: Any?)
        fun onCancelled(requestCode: Int)
    }

    private fun setupViews() {
        if (!TextUtils.isEmpty(title)) {
            tvTitle.text = title
        }
        tvOk.setOnClickListener(this)
        tvCancel.setOnClickListener(this)
        if (!TextUtils.isEmpty(initialText)) {
            // A null or empty initial text leaves the field blank.
            etAppName.append(initialText)
        }
    }

    // Returns false and keeps the dialog open when the field is empty and not read-only. Otherwise
    // it notifies any listener and returns true. Whitespace alone passes, because only length is
    // checked.
    private fun submit(): Boolean {
        if (!readOnly && TextUtils.isEmpty(etAppName.text)) {
            Logger.showToast(activity, "Field cannot be empty")
            return false
        }
        listener?.onConfirmed(requestCode, etAppName.text.toString(), tag)
        return true
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.tvOk -> {
                try {
                    if (submit()) {
                        ClickUtils.hideKeyboard(activity, etAppName)
                        dismiss()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.tvCancel -> {
                try {
                    ClickUtils.hideKeyboard(activity, etAppName)
                    listener?.onCancelled(requestCode)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Dismisses even if hiding the keyboard or the listener throws.
                dismiss()
            }
        }
    }

    private fun storeArguments(
        requestCode: Int,
        title: String?,
        initialText: String?,
        hint: String?,
        readOnly: Boolean,
        listener: EditResultListener?
    ) {
        // Stored through the base dialog and read back as requestCode in both callbacks.
        setRequestCode(requestCode)
        this.title = title
        this.initialText = initialText
        this.hint = hint
        this.readOnly = readOnly
        this.listener = listener
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_edit_text, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        try {
            // Applied after setupViews; a null hint leaves the field without one.
            etAppName.hint = hint
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    fun setTag(tag: Any?) {
        this.tag = tag
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        fun newInstance(
            requestCode: Int,
            title: String?,
            initialText: String?,
            hint: String?,
            readOnly: Boolean,
            listener: EditResultListener?
        ): EditTextDialog {
            val dialog: EditTextDialog = EditTextDialog()
            dialog.storeArguments(requestCode, title, initialText, hint, readOnly, listener)
            return dialog
        }
    }
}
