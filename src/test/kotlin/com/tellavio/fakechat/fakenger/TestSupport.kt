/*
 * Helpers that make the tests wait: settle() drains the database executor and the main looper in
 * rounds, and await() uses it to pull one value from a LiveData.
 */
package com.tellavio.fakechat.fakenger

import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Shared by the tests. The database is a process-wide singleton that outlives one test's
 * application, so each test starts by emptying it.
 */
fun freshDatabase() {
    val app = RuntimeEnvironment.getApplication()
    // get() blocks until the clear has run on AppDatabase.io, so no rows from an earlier test are
    // seen.
    AppDatabase.io.submit { AppDatabase.db(app).clearAllTables() }.get()
}

/** Lets the database thread and Room's LiveData queries finish, and runs what they post to the main looper. */
fun settle(rounds: Int = 6) {
    repeat(rounds) {
        AppDatabase.io.submit {}.get()
        Thread.sleep(25)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The value a LiveData read gives once its query has run. */
fun <T> LiveData<T>.await(): T? {
    var value: T? = null
    var seen = false
    val observer = Observer<T> { value = it; seen = true }
    observeForever(observer)
    // This allows at most 80 single rounds of at least 25 ms each, about 2 s in all; if no value
    // came, null is returned.
    repeat(80) { if (!seen) settle(1) }
    removeObserver(observer)
    return value
}
