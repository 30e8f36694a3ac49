/*
 * Text view whose colour follows the app's dark mode and which hides itself when the watermark
 * feature is off. Every constructor passes to applyAttributes, which reads two optional colours
 * from the WatermarkTextView styleable, uses the dark colour when AppPreferences reports dark
 * mode, and tightens the line spacing. These checks run only at construction, so a later
 * preference change shows only in views built after it.
 */
package com.tellavio.fakechat.fakenger.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.managers.AppPreferences
import com.tellavio.fakechat.fakenger.managers.ProFeatures

class WatermarkTextView : AppCompatTextView {

    private var normalColor: Int = 0xFF000000.toInt()
    private var alternateColor: Int = 0xFFFFFFFF.toInt()

    private fun applyAttributes(attributes: AttributeSet?) {
        if (attributes != null) {
            try {
                val typedArray = context.obtainStyledAttributes(attributes, R.styleable.WatermarkTextView)
                // Unset attributes keep the black and white defaults.
                normalColor = typedArray.getColor(R.styleable.WatermarkTextView_wtvColor, normalColor)
                alternateColor = typedArray.getColor(R.styleable.WatermarkTextView_wtvColorDark, alternateColor)
                typedArray.recycle()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (!ProFeatures.getInstance().isWatermarkEnabled()) {
            // GONE rather than INVISIBLE, so a disabled watermark takes no layout space.
            visibility = View.GONE
        }

        if (AppPreferences.getInstance().isDarkMode()) {
            this.setTextColor(alternateColor)
        }
        else {
            this.setTextColor(normalColor)
        }

        // No extra spacing and a multiplier of 0.8 pack lines to 80 percent of their normal
        // height.
        this.setLineSpacing(0.0f, 0.8f);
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
}
