/*
 * A RelativeLayout that draws its children as usual and then, while showBorder is set, strokes a
 * blue circle over them along its edge.
 */
package com.tellavio.fakechat.fakenger.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.tellavio.fakechat.fakenger.pro.R

/**
 * Story avatar container that draws a blue ring around its content while showBorder is true.
 */
class SplitBorderLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RelativeLayout(context, attrs, defStyleAttr) {

    var showBorder: Boolean = false
        set(value) {
            // invalidate makes the ring appear or vanish on the next frame.
            field = value
            invalidate()
        }

    /**
     * Pixels per dp, read once at construction; at 3.0 the stroke is 6 px and the ring's centre
     * line sits 3 px in.
     */
    private val dp = resources.displayMetrics.density
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        // ViewGroups set the no-draw flag by default; clearing it lets this layout draw itself.
        setWillNotDraw(false)
        ringPaint.style = Paint.Style.STROKE
        ringPaint.strokeWidth = 2 * dp
        ringPaint.color = ContextCompat.getColor(context, R.color.messenger_blue)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (showBorder) {
            // The 2 dp stroke is centred 1 dp inside the edge, so its outer side touches the bounds.
            canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f - dp, ringPaint)
        }
    }
}
