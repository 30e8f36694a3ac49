/*
 * Sends tagged debug and error messages to Logcat, can append a copy to a file on external
 * storage, and shows toasts. Every public method returns the message it was given, so a call can
 * wrap a value inline. The tag comes from the call stack, so getCallerTag gives the right class
 * only when a logging method calls it directly.
 */
package com.tellavio.fakechat.fakenger.utils

import android.content.Context
import android.os.Environment
import android.util.Log
import android.widget.Toast
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

/**
 * Logger, for showing messages inside the app, it requires WRITE_EXTERNAL_STORAGE permission.
 */
class Logger {
    companion object {
        private val includeClassInTag = true

        private val logFileName = "Logger.txt"
        private val fileLoggingEnabled = false
        private val errorLoggingEnabled = true
        private val debugLoggingEnabled = true

        /**
         * Synchronized on the companion, so entries from several threads do not interleave. The
         * file is opened in append mode, and each entry is preceded by two line breaks.
         */
        @Synchronized
        private fun appendToLogFile(line: String) {
            try {
                val fileWriter = FileWriter(
                    Environment.getExternalStorageDirectory().toString() + File.separator + logFileName, true)

                val bufferedWriter = BufferedWriter(fileWriter)
                bufferedWriter.write("\n\n$line")
                bufferedWriter.newLine()
                bufferedWriter.close()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        @Synchronized
        private fun appendIfFileLogging(line: String) {
            // Returns before touching storage while fileLoggingEnabled is false.
            if (!fileLoggingEnabled) {
                return
            }
            appendToLogFile(line)
        }

        fun logDebug(msg: String): String {
            if (debugLoggingEnabled) {
                Log.d(getCallerTag(), msg)
                appendIfFileLogging("${getCallerTag()} : $msg")
            }
            return msg
        }

        fun logError(msg: String): String {
            if (errorLoggingEnabled) {
                Log.e(getCallerTag(), msg)
                appendIfFileLogging("${getCallerTag()} : $msg")
            }
            return msg
        }

        fun getCallerTag(): String {
            var tag = "CCUNIQUE"
            if (includeClassInTag) {
                // Frame 0 is getCallerTag and frame 1 the logging method, so frame 2 is that
                // method's caller. The class name is joined with no separator, e.g.
                // CCUNIQUEcom.example.MainActivity.
                val stackTrace = Throwable().stackTrace
                return tag + stackTrace[2].className
            }
            return tag
        }

        fun showToast(context: Context?, msg: String?): String? {
            // A null context or null message shows nothing, and the message is returned either
            // way.
            if (msg != null && context != null) {
                try {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            return msg
        }

        @Suppress("UNUSED_PARAMETER")
        fun echoText(context: Context, text: String): String {
            return text
        }
    }
}
