/*
 * Passes every argument unchanged to the platform TimePickerDialog and adds no behavior of its
 * own.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.app.TimePickerDialog
import android.content.Context

class AppTimePickerDialog(
    context: Context?,
    listener: TimePickerDialog.OnTimeSetListener,
    hourOfDay: Int,
    minute: Int,
    is24HourView: Boolean
) : TimePickerDialog(context, listener, hourOfDay, minute, is24HourView)
