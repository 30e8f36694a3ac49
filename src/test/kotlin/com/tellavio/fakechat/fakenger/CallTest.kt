/*
 * Robolectric tests of calls: outgoing audio and video calls from the chat, receiving a call now
 * or later through CallReceiveDialog, the alarms and ReceiveCallEntity rows that scheduling
 * writes, the call schedule list, the calls tab and TimePicker state saving. Scheduled calls are
 * checked through the shadow AlarmManager. The intent stored in an alarm's PendingIntent is
 * replayed to build the CallActivity that the alarm would open. Tests that use the database begin
 * with freshDatabase, so call rows and schedule codes start from a known set.
 */
package com.tellavio.fakechat.fakenger

import android.Manifest
import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.tellavio.fakechat.fakenger.dialogs.CallReceiveDialog
import com.tellavio.fakechat.fakenger.dialogs.TimePicker
import com.tellavio.fakechat.fakenger.fragments.CallsFragment
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ReceiveCallEntity
import com.tellavio.fakechat.fakenger.room.entities.ReceiveCallEntity.CallType
import com.tellavio.fakechat.fakenger.room.entities.VideoCallLibraryEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVideoView
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CallTest {

    private val app get() = CallsKit.app
    /**
     * This is a getter, so each use reads the shadow of the current application's AlarmManager.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun dialogView(chat: ConversationActivity, id: Int): View =
        (chat.supportFragmentManager.findFragmentByTag("CallReceiveDialog") as CallReceiveDialog).requireView().findViewById(id)

    private fun calls(contact: ContactEntity): List<ReceiveCallEntity> =
        AppDatabase.CallRepository.getCalls(app, contact.id).await()!!

    @Test
    fun callsFromChatCallsTabAndReceiveMenu() {
        freshDatabase()
        val video = VideoCallLibraryEntity()
        // The contact's videoId 7 links it to this library entry.
        video.id = 7
        video.videoUri = "content://media/clip.mp4"
        AppDatabase.VideoCallLibrary.insert(app, video)
        val contact = CallsKit.contact("Anna", videoId = 7)
        val chat = CallsKit.chat(contact)

        // Outgoing audio call from the chat's call button.
        chat.findViewById<View>(R.id.ibCall).performClick()
        val audio = CallsKit.follow(chat, CallActivity::class.java)
        assertEquals("Anna", audio.findViewById<TextView>(R.id.tvCallerName).text.toString())
        assertEquals(View.VISIBLE, audio.findViewById<View>(R.id.ibEndCall).visibility)
        // An audio call keeps the video view hidden and shows the end button from the start.
        assertEquals(View.GONE, audio.findViewById<View>(R.id.vvCallVideo).visibility)

        // Outgoing video call plays the contact's library video.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        chat.findViewById<View>(R.id.ibVideo).performClick()
        val vv = CallsKit.follow(chat, CallActivity::class.java).findViewById<VideoView>(R.id.vvCallVideo)
        assertEquals(View.VISIBLE, vv.visibility)
        assertEquals(video.videoUri, shadowOf(vv).videoURIString)
        // START shows that playback began on the library video's URI.
        assertEquals(ShadowVideoView.START, shadowOf(vv).currentVideoState)

        // Receive a call now: incoming, ringing until accepted; no alarm, no row.
        CallsKit.option(chat, R.id.optReceiveCall)
        dialogView(chat, R.id.tvOk).performClick()
        settle()
        val incoming = CallsKit.follow(chat, CallActivity::class.java)
        assertEquals("Incoming audio call", incoming.findViewById<TextView>(R.id.tvCallStatus).text.toString())
        // Incoming calls hide the end button until accept is pressed.
        assertEquals(View.GONE, incoming.findViewById<View>(R.id.ibEndCall).visibility)
        incoming.findViewById<View>(R.id.ibAccept).performClick()
        assertEquals(View.VISIBLE, incoming.findViewById<View>(R.id.ibEndCall).visibility)
        // A call received now leaves neither an alarm nor a stored row, so the sum is 0.
        assertEquals(0, alarms.scheduledAlarms.size + calls(contact).size)

        // A video call in 10 minutes: its alarm opens the incoming video call, the schedule screen lists it.
        CallsKit.option(chat, R.id.optReceiveVideoCall)
        dialogView(chat, R.id.rbCallAfter).performClick()
        dialogView(chat, R.id.tvOk).performClick()
        settle()
        // Replays the intent saved in the alarm's PendingIntent, as if the alarm had fired.
        val alarmed = Robolectric.buildActivity(CallActivity::class.java, shadowOf(alarms.scheduledAlarms.single().operation).savedIntent).setup().get()
        assertEquals("Incoming video call", alarmed.findViewById<TextView>(R.id.tvCallStatus).text.toString())
        alarmed.findViewById<View>(R.id.ibAccept).performClick()
        assertEquals(video.videoUri, shadowOf(alarmed.findViewById<VideoView>(R.id.vvCallVideo)).videoURIString)
        CallsKit.option(chat, R.id.optCallSchedule)
        val list = CallsKit.follow(chat, CallScheduleActivity::class.java).findViewById<ListView>(R.id.lvCalls)
        // The one stored call for this contact is the video call scheduled just above.
        assertEquals(1, list.adapter.count)
        assertTrue(list.adapter.getItem(0).toString().startsWith("Video call · "))

        // Calls tab: a row starts an outgoing call with that contact.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<ViewPager>(R.id.vpMainViewPager).currentItem = 3
        settle()
        val tab = main.supportFragmentManager.fragments.first { it is CallsFragment }
        tab.requireView().findViewById<RecyclerView>(R.id.rvList).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val call = shadowOf(main).nextStartedActivity
        assertEquals(CallActivity::class.java.name, call.component?.className)
        assertEquals(contact.id, call.getLongExtra("CONTACT_ID", -1L))
    }

    @Test
    fun timePickerKeepsItsTimeWhenItsStateIsRestored() {
        // Saves one picker's hierarchy state and restores it into a new picker with the same id,
        // because that state is keyed by view id.
        val states = SparseArray<Parcelable>()
        val id = View.generateViewId()
        TimePicker(app).apply { this.id = id; setCurrentHour(14); setCurrentMinute(30) }.saveHierarchyState(states)
        val restored = TimePicker(app).apply { this.id = id }
        restored.restoreHierarchyState(states)
        assertEquals(listOf(14, 30), listOf(restored.getCurrentHour(), restored.getCurrentMinute()))
    }

    @Test
    fun receiveDialogSchedulesAfterMinutesAndAtTime() {
        freshDatabase()
        val earlier = ReceiveCallEntity()
        // An existing row for another contact makes the count 1, so Anna's first code is 2.
        earlier.contactId = CallsKit.contact("Ben").id
        AppDatabase.CallRepository.insertCall(app, earlier)
        val contact = CallsKit.contact("Anna")
        val chat = CallsKit.chat(contact)

        // After 25 minutes (picked in the minute picker): alarm and row share the time and the code count + 1.
        CallsKit.option(chat, R.id.optReceiveCall)
        dialogView(chat, R.id.rbCallAfter).performClick()
        dialogView(chat, R.id.tvCallAfter).performClick()
        // Sets 25 in the picker of the most recent dialog; pressDialog then confirms it.
        CallsKit.viewIn(ShadowDialog.getLatestDialog().window!!.decorView, NumberPicker::class.java)!!.value = 25
        CallsKit.pressDialog()
        val before = System.currentTimeMillis()
        dialogView(chat, R.id.tvOk).performClick()
        settle()
        val after = System.currentTimeMillis()
        val alarm = alarms.scheduledAlarms.single()
        // Timing the OK click bounds the alarm: the trigger must lie 25 minutes after some moment
        // between before and after.
        assertTrue(alarm.triggerAtTime in before + 25 * 60000..after + 25 * 60000)
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(CallActivity::class.java.name, intent.component?.className)
        // Each default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(listOf(true, false, contact.id, 2), listOf(intent.getBooleanExtra("IS_INCOMMING_CALL", false),
            intent.getBooleanExtra("IS_VIDEO_CALL", true), intent.getLongExtra("CONTACT_ID", 0), intent.getIntExtra("SCHEDULE_CODE", 0)))
        val row = calls(contact).single()
        assertEquals(listOf(2, alarm.triggerAtTime, CallType.AUDIO), listOf(row.scheduleCode, row.callTime, row.callType))

        // At 07:45 the same day, a video call with the next code.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        CallsKit.option(chat, R.id.optReceiveVideoCall)
        dialogView(chat, R.id.rbCallAt).performClick()
        // The expected day is taken 10 minutes from now and is compared below with the day of the
        // stored time.
        val day = Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis() + 10 * 60000 }
        dialogView(chat, R.id.tvCallAt).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(7, 45)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        dialogView(chat, R.id.tvOk).performClick()
        settle()
        // Code 3 follows the 2 used above.
        val atRow = calls(contact).first { it.scheduleCode == 3 }
        val at = Calendar.getInstance().apply { timeInMillis = atRow.callTime }
        assertEquals(listOf(day.get(Calendar.DAY_OF_YEAR), 7, 45, CallType.VIDEO),
            listOf(at.get(Calendar.DAY_OF_YEAR), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), atRow.callType))
        // The second alarm is whichever one is not the first, compared by identity, and it must
        // fire at the stored time.
        assertEquals(atRow.callTime, alarms.scheduledAlarms.single { it !== alarm }.triggerAtTime)
    }
}
