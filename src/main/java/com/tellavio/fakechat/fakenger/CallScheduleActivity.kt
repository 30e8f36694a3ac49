/*
 * Lists the scheduled incoming calls of the contact passed as CONTACT. The database's call list is
 * observed, and each delivery rebuilds the rows in order of call time.
 */
package com.tellavio.fakechat.fakenger

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.room.entities.ReceiveCallEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Read-only list of the contact's scheduled incoming calls. Rows are never deleted here: the row
 * count gives CallReceiveDialog its next alarm code.
 */
class CallScheduleActivity : BaseActivity() {

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_call_schedule)
        val contact = intent.getParcelableExtra<ContactEntity>("CONTACT")
        if (contact == null) {
            finish()
            return
        }
        val rows = ArrayList<String>()
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        findViewById<ListView>(R.id.lvCalls).adapter = adapter
        val tvEmpty = findViewById<TextView>(R.id.tvEmpty)
        // Day, short month name and 24-hour time in the device's locale.
        val format = SimpleDateFormat("dd MMM, HH:mm", Locale.getDefault())
        AppDatabase.CallRepository.getCalls(applicationContext, contact.id).observe(this, Observer<List<ReceiveCallEntity>> { list ->
            rows.clear()
            // A null list counts as empty; rows run from the earliest callTime, which Date reads
            // as epoch milliseconds.
            for (call in list.orEmpty().sortedBy { it.callTime }) {
                val type = getString(if (call.callType == ReceiveCallEntity.CallType.VIDEO) R.string.video_call else R.string.audio_call)
                // Each row is the call type, the dot string and the formatted time, joined by
                // spaces.
                rows.add(type + " " + getString(R.string.dot) + " " + format.format(Date(call.callTime)))
            }
            adapter.notifyDataSetChanged()
            // Set again on every delivery, so the empty message disappears once a call exists.
            tvEmpty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        })
    }
}
