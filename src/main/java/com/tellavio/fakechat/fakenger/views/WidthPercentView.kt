/*
 * RelativeLayout whose measured width is set to a percentage of the screen's shorter side,
 * whatever width its content or parent would give. applyAttributes reads the percentage once at
 * construction, defaulting to 100, and stores the result in maxSize for onMeasure.
 */
package com.tellavio.fakechat.fakenger.views

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.utils.ClickUtils

class WidthPercentView : RelativeLayout {

    private var percent = 100
    private var maxSize = 0

    private fun applyAttributes(attributes: AttributeSet?) {
        if (attributes != null) {
            try {
                val typedArray = context.obtainStyledAttributes(attributes, R.styleable.WidthPercentView)
                percent = typedArray.getInt(R.styleable.WidthPercentView_screenWidthPercent, percent)
                typedArray.recycle()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val value = Math.min(ClickUtils.getScreenWidth(), ClickUtils.getScreenHeight())
        // With a shorter side of 1080 and percent 50, maxSize is 540; the float product is
        // truncated toward zero.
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
        // Unlike a minimum, this sets the width to maxSize even when the content is narrower; the
        // height keeps RelativeLayout's own measurement.
        setMeasuredDimension(maxSize, measuredHeight);
    }
}
