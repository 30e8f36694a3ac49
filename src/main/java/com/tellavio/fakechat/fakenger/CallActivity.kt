/*
 * Plays a fake call screen. onCreate reads the call's extras and shows the contact's name and
 * picture once the database delivers them. It then either rings for an incoming call or calls
 * startCall at once for an outgoing one. startCall stops the ringtone, swaps the buttons, and
 * starts the elapsed-time timer on the main-thread handler; for a video call with a URI it also
 * plays the video. onDestroy stops sound, video and timer.
 */
package com.tellavio.fakechat.fakenger

import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.VideoView
import androidx.lifecycle.Observer
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.db.AppDatabase
import com.tellavio.fakechat.fakenger.room.entities.ContactEntity
import com.tellavio.fakechat.fakenger.utils.ImageLoader
import com.tellavio.fakechat.fakenger.views.CircleImageView
import java.util.Locale

/**
 * A fake audio or video call with the contact of CONTACT_ID. An incoming call rings until Accept or
 * Decline; an outgoing one starts at once. A video call plays VIDEO_URI and ends with it.
 */
class CallActivity : BaseActivity() {

    private lateinit var tvCallStatus: TextView
    private lateinit var vvCallVideo: VideoView
    private var ringtone: Ringtone? = null
    /**
     * Bound to the main looper, so timer runs on the UI thread and may set tvCallStatus directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Elapsed realtime, not wall-clock time, so clock changes do not affect the shown duration.
     */
    private var callStartedAt = 0L
    private var isVideoCall = false
    private var videoUri: String? = null

    private val timer = object : Runnable {
        override fun run() {
            // Whole seconds since startCall, shown as minutes:seconds, e.g. 125 seconds gives
            // 2:05; it reposts itself every second until onDestroy removes it.
            val seconds = (SystemClock.elapsedRealtime() - callStartedAt) / 1000
            tvCallStatus.text = String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60)
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // From API 27 the activity methods are used and older versions need the window flags, so
        // the call can show over the lock screen and wake the display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        setContentView(R.layout.activity_call)
        tvCallStatus = findViewById(R.id.tvCallStatus)
        vvCallVideo = findViewById(R.id.vvCallVideo)
        findViewById<View>(R.id.ibAccept).setOnClickListener(this)
        findViewById<View>(R.id.ibDecline).setOnClickListener(this)
        findViewById<View>(R.id.ibEndCall).setOnClickListener(this)

        // A missing extra gives -1; the observer then guards against a null contact, leaving the
        // layout's defaults.
        val contactId = intent.getLongExtra("CONTACT_ID", -1L)
        // The key must match the starter's spelling exactly; a missing extra means an outgoing
        // call.
        val isIncoming = intent.getBooleanExtra("IS_INCOMMING_CALL", false)
        isVideoCall = intent.getBooleanExtra("IS_VIDEO_CALL", false)
        videoUri = intent.getStringExtra("VIDEO_URI")

        AppDatabase.getContactById(applicationContext, contactId).observe(this, Observer<ContactEntity> { contact ->
            if (contact != null) {
                findViewById<TextView>(R.id.tvCallerName).text = contact.name
                ImageLoader.load(contact.profilePath, null, ImageLoader.Companion.ImageType.PROFILE, R.drawable.default_user, findViewById<CircleImageView>(R.id.civCallerPic), true)
            }
        })

        if (isIncoming) {
            tvCallStatus.setText(if (isVideoCall) R.string.incoming_video_call else R.string.incoming_audio_call)
            try {
                ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                ringtone?.play()
            } catch (e: Exception) {
                // the call goes on without sound
                e.printStackTrace()
            }
        } else {
            startCall()
        }
    }

    private fun startCall() {
        // ringtone is null for an outgoing call, so this only matters after Accept.
        ringtone?.stop()
        findViewById<View>(R.id.ibAccept).visibility = View.GONE
        findViewById<View>(R.id.ibDecline).visibility = View.GONE
        findViewById<View>(R.id.ibEndCall).visibility = View.VISIBLE
        // The timer counts from the answer, not from when ringing began.
        callStartedAt = SystemClock.elapsedRealtime()
        handler.post(timer)
        val uri = videoUri
        // A video call without a URI shows only the timer.
        if (isVideoCall && !TextUtils.isEmpty(uri)) {
            vvCallVideo.visibility = View.VISIBLE
            vvCallVideo.setOnCompletionListener { finish() }
            vvCallVideo.setVideoURI(Uri.parse(uri))
            vvCallVideo.start()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ibAccept -> startCall()
            R.id.ibDecline, R.id.ibEndCall -> finish()
        }
    }

    override fun onDestroy() {
        ringtone?.stop()
        vvCallVideo.stopPlayback()
        // Without this the timer would keep reposting itself after the activity is gone.
        handler.removeCallbacks(timer)
        super.onDestroy()
    }
}
