/*
 * Lets the user schedule a simulated incoming audio or video call for one contact, either after a
 * chosen number of minutes or at a chosen clock time. The newInstance factory stores the contact,
 * optional video entry, call type and listener in fields. onCreate reads the stored call count
 * once to pick the next schedule code, and setupViews seeds both time labels. On OK, scheduleCall
 * turns the checked option into an epoch time, arms an AlarmManager alarm that opens CallActivity
 * with the call extras, and saves a ReceiveCallEntity under the same schedule code; the listener
 * then learns whether the "now" option was checked.
 */
package com.tellavio.fakechat.fakenger.dialogs

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.RadioGroup
import android.widget.TimePicker

import androidx.lifecycle.Observer

import com.tellavio.fakechat.fakenger.CallActivity
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.ReceiveCallEntity
import com.tellavio.fakechat.fakenger.room.entities.VideoCallLibraryEntity

import kotlinx.android.synthetic.main.dialog_call_receive.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class CallReceiveDialog : BaseDialog(), View.OnClickListener, RadioGroup.OnCheckedChangeListener,
    TimePickerDialog.OnTimeSetListener {

    private var contactId: Long = 0L
    private var videoEntity: VideoCallLibraryEntity? = null
    private var callType: ReceiveCallEntity.CallType = ReceiveCallEntity.CallType.AUDIO
    /**
     * Twelve-hour pattern with seconds and an AM/PM marker in the device locale, used only for the
     * at-time label.
     */
    private val timeFormat: SimpleDateFormat = SimpleDateFormat("hh:mm:ss a", Locale.getDefault())
    /**
     * Null until setupViews seeds it ten minutes ahead; onTimeSet later changes only its hour and
     * minute.
     */
    private var callTime: Calendar? = null
    /**
     * Delay in minutes for the after option; the picker keeps it within 1 to 100.
     */
    private var afterMinutes: Int = 10
    private var listener: CallScheduledListener? = null
    /**
     * Used as the PendingIntent request code and as the saved row's scheduleCode; stays 1 unless
     * the stored call count arrives, and then becomes count + 1.
     */
    private var scheduleCode: Int = 1

    interface CallScheduledListener {
        /**
         * callNow is true when the now option is checked; for that option scheduleCall arms no
         * alarm and saves nothing.
         */
        fun onCallScheduled(contactId: Long, callType: ReceiveCallEntity.CallType, callNow: Boolean)
    }

    private fun scheduleCall() {
        try {
            // -1 means no time was chosen; it stays so for the now option, which skips both the
            // alarm and the save.
            var callTimeMills = -1L
            if (rbCallAfter.isChecked) {
                // Example: the default 10 minutes adds 10 * 60 * 1000 = 600,000 ms to the current
                // time.
                callTimeMills = System.currentTimeMillis() + afterMinutes * 60 * 1000
            } else if (rbCallAt.isChecked) {
                if (callTime != null) {
                    callTimeMills = callTime!!.timeInMillis
                }
            }
            if (callTimeMills != -1L) {

                val alarmManager = activity?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                if (alarmManager != null) {

                    val intent = Intent(activity, CallActivity::class.java)
                    intent.putExtra("IS_INCOMMING_CALL", true)
                    if (callType == ReceiveCallEntity.CallType.AUDIO) {
                        intent.putExtra("IS_VIDEO_CALL", false)
                    } else {
                        intent.putExtra("IS_VIDEO_CALL", true)
                    }
                    if (videoEntity != null) {
                        // The video URI extra is added only when a video entry was passed to
                        // newInstance.
                        intent.putExtra("VIDEO_URI", videoEntity?.videoUri)
                    }
                    val bundle = Bundle()
                    bundle.putLong("CONTACT_ID", contactId)
                    bundle.putInt("SCHEDULE_CODE", scheduleCode)
                    intent.putExtras(bundle)

                    // PendingIntents with equal intents and an equal request code count as one,
                    // and FLAG_UPDATE_CURRENT replaces its extras, so a distinct scheduleCode is
                    // what keeps this alarm apart from earlier ones.
                    val pendingIntent =
                        PendingIntent.getActivity(context, scheduleCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm
                    // fires.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, callTimeMills, pendingIntent)
                    // The row is written only after the alarm is armed, under the same schedule
                    // code, so rows and alarms can be matched.
                    saveCall(callTimeMills)
                }
            }
        } catch (e: Exception) {
            // Errors are only logged; onClick still notifies the listener and dismisses.
            e.printStackTrace()
        }
    }

    override fun onCheckedChanged(radioGroup: RadioGroup, checkedId: Int) {
        updateVisibility()
    }

    private fun setupViews() {
        rgCallReceive.setOnCheckedChangeListener(this)
        tvOk.setOnClickListener(this)
        tvCancel.setOnClickListener(this)
        tvCallAfter.setOnClickListener(this)
        tvCallAt.setOnClickListener(this)

        // Audio calls keep the title from the layout.
        if (callType == ReceiveCallEntity.CallType.VIDEO) {
            tvTitle.text = getString(R.string.receive_video_call)
        }
        callTime = Calendar.getInstance()
        // Seeds the at-time ten minutes ahead, matching the default afterMinutes.
        callTime?.timeInMillis = System.currentTimeMillis() + 10 * 60 * 1000
        updateAtLabel()
        updateAfterLabel()
    }

    private fun updateAfterLabel() {
        tvCallAfter.text = "$afterMinutes minutes"
    }

    private fun updateAtLabel() {
        tvCallAt.text = timeFormat.format(callTime?.time)
    }

    /**
     * Only the OK button copies the picker value; Cancel keeps the previous delay.
     */
    private fun showMinutePicker() {
        if (activity != null) {
            val picker = NumberPicker(activity!!)
            picker.maxValue = 100
            picker.minValue = 1
            picker.value = afterMinutes
            val builder =
                DarkAwareAlertBuilder(activity!!)
            builder.setTitle(getString(R.string.receive_after))
            builder.setView(picker)
            builder.setPositiveButton(getString(R.string.ok),
                DialogInterface.OnClickListener { _, _ ->
                    afterMinutes = picker.value
                    updateAfterLabel()
                })
            builder.setNegativeButton(getString(R.string.cancel), null)
            builder.show()
        }
    }

    private fun showTimePicker() {
        if (callTime != null) {
            // Opens in 24-hour mode at callTime's hour and minute; the choice returns through
            // onTimeSet because this dialog is the listener.
            val timePickerDialog = AppTimePickerDialog(
                activity, this,
                callTime?.get(Calendar.HOUR_OF_DAY)!!,
                callTime?.get(Calendar.MINUTE)!!, true
            )
            timePickerDialog.show()
        }
    }

    /**
     * Both labels are hidden first, so the now option leaves neither visible.
     */
    private fun updateVisibility() {
        tvCallAt.visibility = View.GONE
        tvCallAfter.visibility = View.GONE

        if (rbCallAfter.isChecked) {
            tvCallAfter.visibility = View.VISIBLE
        } else if (rbCallAt.isChecked) {
            tvCallAt.visibility = View.VISIBLE
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so back presses and outside taps cannot close the dialog.
        isCancelable = false
        super.onCreate(savedInstanceState)
        if (context != null) {
            // The next schedule code follows the stored call count, read once
            val callCountLiveData = AppDatabase.CallRepository.getCallCount(context!!)
            callCountLiveData.observe(this, object : Observer<Int?> {
                override fun onChanged(callCount: Int?) {
                    if (callCount != null) {
                        scheduleCode = callCount + 1
                    }
                    // Removing the observer on its first delivery makes this a one-shot read.
                    // Example: 3 stored calls gives schedule code 4; later inserts do not change
                    // it for this dialog.
                    callCountLiveData.removeObserver(this)
                }
            })
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.tvOk -> {
                scheduleCall()
                // Runs after scheduleCall whether or not an alarm was armed.
                listener?.onCallScheduled(contactId, callType, rbCallNow.isChecked)
                dismiss()
            }
            R.id.tvCallAfter -> showMinutePicker()
            R.id.tvCallAt -> showTimePicker()
            R.id.tvCancel -> dismiss()
        }
    }

    /**
     * Date and seconds stay from the seed. Example: a seed of 14:05:30 with 16:20 picked gives
     * 16:20:30 on the same day.
     */
    override fun onTimeSet(timePicker: TimePicker, hour: Int, minute: Int) {
        callTime?.set(Calendar.HOUR_OF_DAY, hour)
        callTime?.set(Calendar.MINUTE, minute)
        updateAtLabel()
    }

    /**
     * Values live in plain fields, not in a fragment arguments Bundle, so only the instance built
     * by newInstance has them.
     */
    private fun storeArguments(
        contactId: Long, entity: VideoCallLibraryEntity?,
        callType: ReceiveCallEntity.CallType,
        listener: CallScheduledListener
    ) {
        this.contactId = contactId
        this.videoEntity = entity
        this.callType = callType
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_call_receive, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    private fun saveCall(callTimeMillis: Long) {
        if (context != null) {
            val call = ReceiveCallEntity()
            call.contactId = contactId
            call.scheduleCode = scheduleCode
            call.callTime = callTimeMillis
            call.callType = callType
            AppDatabase.CallRepository.insertCall(context!!, call)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object {

        fun newInstance(
            contactId: Long, entity: VideoCallLibraryEntity?,
            callType: ReceiveCallEntity.CallType,
            listener: CallScheduledListener
        ): CallReceiveDialog {
            val dialog = CallReceiveDialog()
            dialog.storeArguments(contactId, entity, callType, listener)
            return dialog
        }
    }


}
