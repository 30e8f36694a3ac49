/*
 * An AppCompatImageView that clips its normal drawing to the largest circle that fits its bounds,
 * then strokes a ring on top when borderWidth is positive.
 */
package com.tellavio.fakechat.fakenger.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.tellavio.fakechat.fakenger.pro.R

/**
 * Image view clipped to a centred circle, with an optional light-grey border of borderWidth px.
 */
class CircleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attrs, defStyleAttr) {

    var borderWidth: Int = 0
        set(value) {
            field = value
            // invalidate redraws at once, so a new width shows without another layout pass.
            invalidate()
        }

    private val clipPath = Path()
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        // CENTER_CROP fills the whole square with the image before the circle is clipped out of
        // it.
        scaleType = ImageView.ScaleType.CENTER_CROP
        borderPaint.style = Paint.Style.STROKE
        borderPaint.color = ContextCompat.getColor(context, R.color.light_grey)
    }

    override fun onDraw(canvas: Canvas) {
        // For example, a view of 100 by 80 px gives radius 40, centred at 50, 40.
        val radius = Math.min(width, height) / 2f
        val centerX = width / 2f
        val centerY = height / 2f
        clipPath.reset()
        clipPath.addCircle(centerX, centerY, radius, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        canvas.restore()
        if (borderWidth > 0) {
            borderPaint.strokeWidth = borderWidth.toFloat()
            // Pulling the radius in by half the stroke keeps the ring inside the circle: width 4
            // at radius 40 draws at 38, covering 36 to 40.
            canvas.drawCircle(centerX, centerY, radius - borderWidth / 2f, borderPaint)
        }
    }
}
