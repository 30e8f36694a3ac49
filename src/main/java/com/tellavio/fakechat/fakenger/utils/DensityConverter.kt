/*
 * Styling helpers for views: colour tinting of image views and menu icons, profile picture loading
 * through ImageLoader, and dp to pixel conversion.
 */
package com.tellavio.fakechat.fakenger.utils

import android.content.Context
import android.graphics.PorterDuff
import android.view.Menu
import android.widget.ImageView
import androidx.core.content.ContextCompat

/**
 * Tints, profile pictures and dp conversion for views.
 */
object DensityConverter {

    /**
     * color is a colour int, not a resource id.
     */
    fun setTint(view: ImageView?, color: Int) {
        // SRC_IN paints the colour over the opaque pixels and keeps the image's alpha, so the
        // icon's shape stays.
        view?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Tints every item icon white, for the dark popup.
     */
    fun tintMenu(context: Context, menu: Menu) {
        val white = ContextCompat.getColor(context, android.R.color.white)
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            val icon = item.icon ?: continue
            // mutate gives this item its own drawable state, so the tint does not spread to other
            // users of the same icon.
            val tinted = icon.mutate()
            tinted.setTint(white)
            item.icon = tinted
        }
    }

    fun loadImage(view: ImageView?, path: String?, fallbackRes: Int) {
        ImageLoader.load(path, null, ImageLoader.Companion.ImageType.PROFILE, fallbackRes, view, true)
    }

    /**
     * For example, 16 dp at density 2.0 gives 32 px.
     */
    fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
}
