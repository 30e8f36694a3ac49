/*
 * RelativeLayout that caps its measured width at a percentage of the screen's shorter side.
 * applyAttributes reads the percentage once at construction, defaulting to 100, and turns it into
 * maxSize; onMeasure lets RelativeLayout measure as usual and then clamps only the width.
 */
package com.tellavio.fakechat.fakenger.views

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.utils.ClickUtils

class WidthHeightConstraintView : RelativeLayout {

    private var percent = 100
    private var maxSize = 0

    private fun applyAttributes(attributes: AttributeSet?) {
        if (attributes != null) {
            try {
                val typedArray = context.obtainStyledAttributes(attributes, R.styleable.WidthHeightConstraintView)
                percent = typedArray.getInt(R.styleable.WidthHeightConstraintView_screenWidthPercent, percent)
                typedArray.recycle()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The smaller of the two screen sizes from ClickUtils is the base; for example, 1080 by
        // 2340 at 70 percent gives maxSize 756.
        val value = Math.min(ClickUtils.getScreenWidth(), ClickUtils.getScreenHeight())
        maxSize = (value.toFloat() * percent.toFloat() / 100f).toInt()
    }

    constructor(context: Context) : super(context) {
        this.applyAttributes(null)
    }

    constructor(context: Context, attributes: AttributeSet?) : super(context, attributes) {
        this.applyAttributes(attributes)
    }

    constructor(context: Context, attributes: AttributeSet?, defStyleAttr: Int) : super(context, attributes, defStyleAttr) {
        this.applyAttributes(attributes)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Narrower content keeps its measured width; the height is never changed, and the children
        // were already measured before the clamp.
        setMeasuredDimension(Math.min(maxSize, measuredWidth), measuredHeight);
    }
}
