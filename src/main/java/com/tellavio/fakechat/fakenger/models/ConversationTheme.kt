/*
 * An immutable bundle of resource ids; the getters hand back the stored values unchanged.
 */
package com.tellavio.fakechat.fakenger.models

import androidx.annotation.ArrayRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

/**
 * A chat theme. The three colours are the header-icon colour (gradient top), the theme colour
 * (middle) and the input-icon colour (bottom); solids repeat one colour.
 */
class ConversationTheme(
    private val themeId: Int,
    @DrawableRes val backgroundRes: Int,
    @ArrayRes private val gradientArray: Int?,
    @ColorRes private val headerColorRes: Int,
    @ColorRes val colorRes: Int,
    @ColorRes private val inputColorRes: Int,
    private val decorated: Boolean
) {
    // The ThemeRegistry key stored in prefs and on the contact.
    fun getColor(): Int = themeId

    fun hasDecoration(): Boolean = decorated

    /**
     * The gradient array resource id, or null when the theme was built without one.
     */
    fun getDecorationColor(): Int? = gradientArray

    /**
     * Returns the colour resource id as given, unresolved, and getInputIconColor does the same.
     */
    fun getHeaderIconColor(): Int = headerColorRes

    fun getInputIconColor(): Int = inputColorRes
}
