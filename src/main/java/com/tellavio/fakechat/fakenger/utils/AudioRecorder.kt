/*
 * Records microphone audio to a file and, while a visualizer is attached, feeds it amplitude
 * samples. createForPath builds and configures the MediaRecorder. startRecording prepares and
 * starts it, notes the start time and begins a Handler loop that samples amplitude. stopRecording
 * stops the recorder, derives durationSeconds, ends the loop and calls release, which frees the
 * recorder and drops the visualizer.
 */
package com.tellavio.fakechat.fakenger.utils

import android.media.MediaRecorder
import android.os.Handler
import com.tellavio.fakechat.fakenger.views.audio_visualizer.VisualizerView
import java.io.File

/**
 * Audio Recorder.
 */
class AudioRecorder {

    private var recorder: MediaRecorder? = null
    var outputPath: String? = null
    var fileName: String? = null
    var visualizer: VisualizerView? = null
    private var startTime: Long = 0

    var durationSeconds: Long = 0
        private set

    /**
     * MediaRecorder needs this order: audio source, then output format, then output file and
     * encoder. outputPath must already be set here.
     */
    private fun configureRecorder() {
        recorder = MediaRecorder()
        recorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder?.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
        recorder?.setOutputFile(outputPath)
        recorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
    }

    /**
     * Does nothing if outputPath is null, or if the recorder was never configured or has been
     * released. A failure in prepare or start releases everything.
     */
    fun startRecording() {
        if (outputPath != null) {
            try {
                recorder?.prepare()
                recorder?.start()
                startTime = System.currentTimeMillis()
                visualizer?.let { visualizer ->
                    visualizer.addAmplitude(1)
                    startAmplitudeUpdates()
                }
            } catch (e: Exception) {
                release()
            }
        }
    }

    /**
     * Bound to the Looper of the thread that creates this recorder, so the sampling loop runs on
     * that thread.
     */
    private val handler = Handler()
    /**
     * Reposts itself before sampling, so it repeats every 100 ms until its callbacks are removed.
     * Amplitude is scaled down by 200, e.g. 16000 becomes 80.
     */
    private val amplitudeUpdater = object : Runnable {
        override fun run() {
            handler.postDelayed(this, 100)
            val recorder = recorder
            if (recorder != null) {
                val amplitude = recorder.maxAmplitude
                visualizer?.addAmplitude(amplitude / 200)
            }
        }
    }

    private fun startAmplitudeUpdates() {
        // Clearing first keeps a second start from running two loops at once.
        stopAmplitudeUpdates()
        try {
            handler.post(amplitudeUpdater)
        } catch (e: Exception) {
        }
    }

    private fun stopAmplitudeUpdates() {
        try {
            handler.removeCallbacks(amplitudeUpdater)
            handler.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
        }
    }

    fun stopRecording() {
        try {
            recorder?.let { recorder ->
                recorder.stop()
                // Elapsed whole seconds: 3500 ms gives 3, and under one second gives 0.
                durationSeconds = (System.currentTimeMillis() - startTime) / 1000
            }
        } catch (e: Exception) {
        }
        // Runs even if stop threw. In that case durationSeconds keeps its old value, but the loop
        // and the recorder are still torn down.
        stopAmplitudeUpdates()
        release()
    }

    fun release() {
        try {
            recorder?.let { recorder ->
                try {
                    recorder.stop()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    recorder.release()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Once the field is null, later start, stop and release calls skip the recorder,
                // and the visualizer must be set again.
                this.recorder = null
                visualizer = null
                stopAmplitudeUpdates()
            }
        } catch (e: Exception) {
        }
    }

    companion object {

        /**
         * A null path gives null. Otherwise outputPath is set before configureRecorder reads it,
         * and fileName is the last path segment, e.g. /a/b/clip.3gp gives clip.3gp.
         */
        fun createForPath(path: String?): AudioRecorder? {
            return if (path != null) {
                AudioRecorder().apply {
                    this.outputPath = path
                    this.fileName = File(path).name
                    this.configureRecorder()
                }
            } else {
                null
            }
        }
    }
}
