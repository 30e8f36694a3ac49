package com.tellavio.fakechat.fakenger.views

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

class GradientBackgroundDrawable
/**
 * Default constructor.
 *
 * @param colors array of integers representing colour values. These are interpreted
 * over a linear gradient that spans the vertical axis of the Drawable.
 */
    (private val colors: IntArray) : Drawable() {
    private val paint: Paint

    override fun draw(canvas: Canvas) {
        canvas.drawRect(bounds, this.paint)
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // Spans y=0 to bounds.bottom, and null positions spread the colours evenly. Example: three
        // colours sit at 0, 0.5 and 1. CLAMP repeats the end colours outside that range.
        paint.setShader(LinearGradient(0f, 0f, 0f, bounds.bottom.toFloat(), colors, null, Shader.TileMode.CLAMP))
    }

    // Alpha and colour filters are ignored, and every pixel of bounds is painted.
    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(cf: ColorFilter?) {}

    override fun getOpacity(): Int {
        return PixelFormat.OPAQUE
    }

    init {
        this.paint = Paint(Paint.ANTI_ALIAS_FLAG)
    }
}
