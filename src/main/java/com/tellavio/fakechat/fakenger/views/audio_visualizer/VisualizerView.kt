/*
 * A View that keeps a list of recorded amplitudes, oldest first, and draws them as fixed-width
 * bars from the right edge leftwards, dropping the oldest values once they no longer fit.
 */
package com.tellavio.fakechat.fakenger.views.audio_visualizer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Recording level bars: one white bar per amplitude, newest at the right edge.
 */
class VisualizerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val amplitudes = ArrayList<Int>()
    private val barWidth = 2 * resources.displayMetrics.density
    private val gap = resources.displayMetrics.density
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        barPaint.color = Color.WHITE
    }

    fun addAmplitude(amplitude: Int) {
        amplitudes.add(amplitude)
        // Keep only as many values as fit across the width.
        val maxBars = (width / (barWidth + gap)).toInt()
        while (amplitudes.size > maxBars && amplitudes.isNotEmpty()) {
            amplitudes.removeAt(0)
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerY = height / 2f
        var right = width.toFloat()
        for (i in amplitudes.indices.reversed()) {
            // 100 fills the full height; values above are capped.
            val barHeight = Math.max(2f, height * Math.min(1f, amplitudes[i] / 100f))
            canvas.drawRect(right - barWidth, centerY - barHeight / 2f, right, centerY + barHeight / 2f, barPaint)
            right -= barWidth + gap
        }
    }
}
