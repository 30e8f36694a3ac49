/*
 * Provides a compound time control made of hour, minute and second NumberPickers plus an AM/PM
 * button, inflated from time_picker_widget. The hour is kept in 24-hour form in currentHour. The
 * hour picker shows either 0..23 or 1..12 depending on is24HourView: updateHourDisplay converts
 * 24-hour to 12-hour for display, and the hour picker's listener converts back. Every picker
 * change, AM/PM toggle and setter writes its field and then reports hour, minute and second
 * through the OnTimeChangedListener. The init block wires the pickers and fixes the hour range
 * before seeding the fields from the current Calendar time.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.NumberPicker
import com.tellavio.fakechat.fakenger.pro.R
import java.text.DateFormatSymbols
import java.util.Calendar

class TimePicker @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {
    /**
     * Locale AM/PM labels taken from DateFormatSymbols in init, shown on amPmButton.
     */
    private val amText: String
    private val amPmButton: Button
    /**
     * Holds the hour as 0..23 whatever the display mode, so listeners always receive a 24-hour
     * value.
     */
    private var currentHour = 0
    private var currentMinute = 0
    private var currentSecond = 0
    private val hourPicker: NumberPicker
    /**
     * Nullable; false, the default, selects the 12-hour display with the AM/PM button.
     */
    private var is24HourView: kotlin.Boolean? = false
    /**
     * Tracks which half of the day the button shows; the hour picker listener reads it to decide
     * whether to add 12.
     */
    private var isAm = false
    private val minutePicker: NumberPicker
    private val secondPicker: NumberPicker
    private val pmText: String
    private var timeChangedListener: OnTimeChangedListener? =
        null

    /**
     * Receives the whole time after any change, with hourOfDay in 0..23.
     */
    interface OnTimeChangedListener {

        fun onTimeChanged(timePicker: TimePicker, hourOfDay: Int, minute: Int, second: kotlin.Int)
    }

    /**
     * Reports the hour picker's baseline so this widget lines up with text in a baseline-aligned
     * parent.
     */
    override fun getBaseline(): Int {
        return hourPicker.getBaseline()
    }

    /**
     * Expects 0..23, and null becomes 0 (midnight); the display update also recomputes isAm and
     * notifies the listener.
     */
    fun setCurrentHour(currentHour: Int?) {
        this.currentHour = currentHour ?: 0
        updateHourDisplay()
    }

    fun getCurrentHour(): Int? {
        return Integer.valueOf(currentHour)
    }

    fun setCurrentMinute(currentMinute: Int?) {
        this.currentMinute = currentMinute ?: 0
        updateMinuteDisplay()
    }

    fun getCurrentMinute(): Int? {
        return Integer.valueOf(currentMinute)
    }

    /**
     * Unlike the hour and minute setters, this takes a non-null value and stores it as given.
     */
    fun setCurrentSecond(second: Int) {
        currentSecond = second
        updateSecondDisplay()
    }

    fun getCurrentSeconds(): Int? {
        return Integer.valueOf(currentSecond)
    }

    /**
     * Carries hour and minute across a save and restore, written after the superclass state.
     */
    private class SavedState(superState: Parcelable?, hour: Int, minute: Int) : View.BaseSavedState(superState) {
        /**
         * @return The hour saved in this instance's state.
         */
        val hour: Int = hour

        /**
         * @return The minute saved in this instance's state.
         */
        val minute: Int = minute

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeInt(hour)
            dest.writeInt(minute)
        }
    }

     override
     /**
      * Only hour and minute are stored; seconds and the 12/24-hour mode are not part of the saved
      * state.
      */
     protected fun onSaveInstanceState(): Parcelable {
         return SavedState(super.onSaveInstanceState(), currentHour, currentMinute)
     }
     override
     /**
      * Restoring through the setters refreshes the pickers and notifies the listener, as a user
      * change would.
      */
     protected fun onRestoreInstanceState(state: Parcelable) {
         val ss =state as  SavedState
         super.onRestoreInstanceState(ss.getSuperState())
         setCurrentHour(ss.hour)
         setCurrentMinute(ss.minute)
     }
     override
     /**
      * Pushes the enabled state to every child control so the widget enables or disables as a
      * unit.
      */
     fun setEnabled(enabled: kotlin.Boolean) {
         super.setEnabled(enabled)
         minutePicker.setEnabled(enabled)
         hourPicker.setEnabled(enabled)
         secondPicker.setEnabled(enabled)
         amPmButton.setEnabled(enabled)
     }
    /**
     * Does nothing when the mode is unchanged; otherwise it resets the hour range before
     * re-showing the hour, so the value is set against the new range.
     */
    fun setIs24HourView(is24HourView: kotlin.Boolean?) {
        if (is24HourView != this.is24HourView) {
            this.is24HourView = is24HourView
                updateHourRange()
                updateHourDisplay()
        }
    }

    fun is24HourView(): kotlin.Boolean {
        return is24HourView ?: false
    }

    fun setOnTimeChangedListener(onTimeChangedListener: OnTimeChangedListener) {
        this.timeChangedListener = onTimeChangedListener
    }

    /**
     * Example in 12-hour mode: currentHour 0 shows 12 AM, 12 shows 12 PM and 15 shows 3 PM; in
     * 24-hour mode the value is shown unchanged.
     */
    private fun updateHourDisplay() {
        var currentHour = currentHour
        if (is24HourView == false) {
            currentHour = if (currentHour > 12) currentHour - 12 else if (currentHour == 0) 12 else currentHour
        }
        hourPicker.setValue(currentHour)
            // Reads the field, not the converted local, so AM/PM comes from the 24-hour value.
            isAm = this.currentHour < 12
        amPmButton.text =(if (isAm) amText else pmText)
        dispatchTimeChanged()
    }

    /**
     * Notifies the listener inline, in the same way as dispatchTimeChanged.
     */
    private fun updateMinuteDisplay() {
        minutePicker.setValue(currentMinute)
        val listener = timeChangedListener
        if (listener != null) {
            listener.onTimeChanged(this, getCurrentHour() ?: 0, getCurrentMinute() ?: 0, getCurrentSeconds() ?: 0)
        }
    }

    private fun updateSecondDisplay() {
        secondPicker.setValue(currentSecond)
        val listener = timeChangedListener
        if (listener != null) {
            listener.onTimeChanged(this, getCurrentHour() ?: 0, getCurrentMinute() ?: 0, getCurrentSeconds() ?: 0)
        }
    }

    /**
     * In 24-hour mode the range is 0..23 with zero padding and the button is hidden; in 12-hour
     * mode it is 1..12, unpadded, with the button visible.
     */
    private fun updateHourRange() {
        if (is24HourView == true) {
            hourPicker.setMinValue(0)
            hourPicker.setMaxValue(23)
            hourPicker.setFormatter(TWO_DIGIT_FORMATTER)
            amPmButton.visibility = View.GONE
            return
        }
        hourPicker.setMinValue(1)
        hourPicker.setMaxValue(12)
        hourPicker.setFormatter(null)
        amPmButton.visibility = View.VISIBLE
    }

    private fun dispatchTimeChanged() {
        val listener = timeChangedListener
        if (listener != null) {
            listener.onTimeChanged(this, getCurrentHour() ?: 0, getCurrentMinute() ?: 0, getCurrentSeconds() ?: 0)
        }
    }

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.time_picker_widget, this, true)
        hourPicker = findViewById<NumberPicker>(R.id.hour)
        hourPicker.setOnValueChangedListener(object : NumberPicker.OnValueChangeListener {
            override fun onValueChange(
                picker: NumberPicker?,
                oldVal: kotlin.Int,
                newVal: kotlin.Int
            )  {
                // Example: picker 12 while AM gives 0; picker 12 while PM gives 0 + 12 = 12;
                // picker 3 while PM gives 15.
                currentHour = newVal
                // in 12-hour mode the picker shows 1..12, convert back to 0..23
                if (is24HourView == false) {
                    if (currentHour == 12) {
                        currentHour = 0
                    }
                    if (!isAm) {
                        currentHour += 12
                    }
                }
                dispatchTimeChanged()
            }
        })
        minutePicker = findViewById<NumberPicker>(R.id.minute)
        minutePicker.setMinValue(0)
        minutePicker.setMaxValue(59)
        minutePicker.setFormatter(TWO_DIGIT_FORMATTER)
        minutePicker.setOnValueChangedListener(object : NumberPicker.OnValueChangeListener {
             override fun onValueChange(
                picker: NumberPicker?,
                oldVal: kotlin.Int,
                newVal: kotlin.Int
            ) {
                currentMinute = newVal
                dispatchTimeChanged()
            }
        })
        secondPicker = findViewById<NumberPicker>(R.id.seconds)
        secondPicker.setMinValue(0)
        secondPicker.setMaxValue(59)
        secondPicker.setFormatter(TWO_DIGIT_FORMATTER)
        secondPicker.setOnValueChangedListener(object : NumberPicker.OnValueChangeListener {
             override fun onValueChange(
                tp: NumberPicker?,
                oldVal: kotlin.Int,
                newVal: kotlin.Int
            ) {
                currentSecond = newVal
                dispatchTimeChanged()
            }
        })
        amPmButton = findViewById<Button>(R.id.amPm)
        // Sets the hour range before the hour is seeded, so in the default 12-hour mode the picker
        // already spans 1..12.
        updateHourRange()
        val calendar = Calendar.getInstance()
        // The setters below dispatch a change, so a listener is installed first.
        setOnTimeChangedListener(NO_OP_CHANGE_LISTENER)
        setCurrentHour(calendar[Calendar.HOUR_OF_DAY])
        setCurrentMinute(calendar[Calendar.MINUTE])
        setCurrentSecond(calendar[Calendar.SECOND])
        isAm = currentHour < 12
        val dfsAmPm = DateFormatSymbols().amPmStrings
        amText = dfsAmPm[Calendar.AM]
        pmText = dfsAmPm[Calendar.PM]
        amPmButton.text = (if (isAm) amText else pmText)
        amPmButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(button: View?) {
                requestFocus()
                // Example: AM with currentHour 9 becomes 21 and PM; PM with 21 becomes 9 and AM.
                // The hour picker is left alone because the 12-hour number it shows is the same.
                if (isAm) {
                    if (currentHour < 12) {
                        currentHour = currentHour + 12
                    }
                } else if (currentHour >= 12) {
                    currentHour = currentHour - 12
                }
                isAm = !isAm
                amPmButton.text = (if (isAm) amText else pmText)
                dispatchTimeChanged()
            }
        })
        // If the view is already disabled at construction, this passes that state down to the
        // pickers and the button.
        if (!isEnabled) {
            setEnabled(false)
        }
    }

    companion object {
        /**
         * Default listener that ignores changes, so the init-time setters have a target before a
         * caller registers its own.
         */
        private val NO_OP_CHANGE_LISTENER: OnTimeChangedListener =
             object : OnTimeChangedListener {
                override fun onTimeChanged(timePicker: TimePicker, hourOfDay: kotlin.Int, minute: kotlin.Int, second: kotlin.Int) {
                }
            }

        private val TWO_DIGIT_FORMATTER: NumberPicker.Formatter =

             object : NumberPicker.Formatter {

             // Pads to two digits, for example 5 becomes "05" and 42 stays "42".
             override fun format(value: kotlin.Int): kotlin.String {
                return String.format("%02d", *arrayOf(value))
            }
        }
    }

}
