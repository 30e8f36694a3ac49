/*
 * Stateless helpers called from screens: locale-aware date and time text, hiding the soft
 * keyboard, opening links, reading the display size and asking the media scanner to index saved
 * files. saveGroupMembers turns a contact list into group members and hands them, with the group,
 * to AppDatabase.insertGroup in one call. onViewClicked only writes a debug log line. No state is
 * shared, so the methods can be called in any order.
 */
package com.tellavio.fakechat.fakenger.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.GroupMemberEntity
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Small helpers: time and date text, keyboard, links, screen size, the local click log.
 */
object ClickUtils {

    /**
     * Epoch seconds, the unit of triggerTime.
     */
    fun getCurrentSeconds(calendar: Calendar): Long = calendar.timeInMillis / 1000

    /**
     * One member per contact, stored with the group (async).
     */
    fun saveGroupMembers(context: Context, group: ContactEntity?, contacts: List<ContactEntity>) {
        // A null group saves nothing, while an empty contact list still inserts the group with no
        // members.
        group ?: return
        val members = ArrayList<GroupMemberEntity>()
        for (contact in contacts) {
            val member = GroupMemberEntity()
            member.name = contact.name
            member.profilePath = contact.profilePath
            // Every member gets the same red colour here, whatever the contact.
            member.color = Color.RED
            member.contactId = contact.id
            members.add(member)
        }
        AppDatabase.insertGroup(context, group, members)
    }

    fun hideKeyboard(activity: Activity?, view: View?) {
        activity ?: return
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the given view's window token, else the focused view's; with neither, the token
        // passed is null.
        inputMethodManager.hideSoftInputFromWindow((view ?: activity.currentFocus)?.windowToken, 0)
    }

    fun formatDate(date: Date): String =
        DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date)

    /**
     * A null date gives an empty string; otherwise the default locale's short time style is used.
     */
    fun formatTime(date: Date?): String =
        if (date == null) "" else DateFormat.getTimeInstance(DateFormat.SHORT).format(date)

    /**
     * EEE gives the abbreviated day name in the default locale, for example Mon in English.
     */
    fun formatDayOfWeek(date: Date): String =
        SimpleDateFormat("EEE", Locale.getDefault()).format(date)

    /**
     * Local click log: the screen and the view id's entry name (its number when it has none).
     */
    fun onViewClicked(activity: Activity, view: View?) {
        view ?: return
        val idName = try {
            activity.resources.getResourceEntryName(view.id)
        } catch (e: Resources.NotFoundException) {
            // View.NO_ID and ids with no resource entry land here, so the log shows the raw
            // number, for example -1.
            view.id.toString()
        }
        Logger.logDebug("click ${activity.javaClass.simpleName} $idName")
    }

    /**
     * May throw, for example when no app opens the link; callers catch.
     */
    fun openUrl(activity: Activity?, url: String) {
        activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * System resources give the display metrics in pixels without needing any activity or context.
     */
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

    /**
     * Scans the saved file so it shows in galleries.
     */
    fun onFileSaved(activity: Activity, path: String) {
        // No MIME types and no completion callback are passed, so the caller is not told when the
        // scan ends.
        MediaScannerConnection.scanFile(activity, arrayOf(path), null, null)
    }
}
