/*
 * Only declares a callback type that shares the onDialogResult signature from
 * DialogResults.Callbacks.
 */
package com.tellavio.fakechat.fakenger.dialogs

class ConfirmationDialog {

    interface Callback : DialogResults.Callbacks
}
