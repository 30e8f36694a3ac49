/*
 * Builds, on first access to the object, the fixed set of conversation themes: a map from theme id
 * to ConversationTheme, and a list of the same themes in a fixed order. The five gradient themes
 * use ids 1 to 5, pass a gradient array and three distinct colors, and end with true. The eleven
 * solid themes use their color resource id as both key and id, pass null for the array, repeat
 * that one color three times, and end with false. themeList is filled by looking ids up in the
 * map, so the map must be built first.
 */
package com.tellavio.fakechat.fakenger.utils

import com.tellavio.fakechat.fakenger.models.ConversationTheme
import com.tellavio.fakechat.fakenger.pro.R

/**
 * Defines all conversation screen themes
 */
object ThemeRegistry {

    /**
     * 16 entries. Each key equals the first constructor argument of its theme, so a stored id
     * looks its theme up directly.
     */
    val themesById: HashMap<Int, ConversationTheme>
    /**
     * Elements are nullable because map lookups return nullable values. An id missing from
     * themesById would leave a null slot here instead of throwing.
     */
    val themeList: ArrayList<ConversationTheme?>

    /**
     * Assignment order matters: themeList reads themesById, so swapping the two statements would
     * read an unassigned map.
     */
    init {
        // hashMapOf keeps the last pair for a repeated key, so a color resource id equal to one of
        // 1 to 5 would silently replace that gradient theme.
        themesById = hashMapOf(
            1 to ConversationTheme(1,
                R.drawable.shape_theme_gradient_1, R.array.conversation_gradient_1,
                R.color.conversation_gradient_1_color_1,
                R.color.conversation_gradient_1_color_2,
                R.color.conversation_gradient_1_color_3, true),
            2 to ConversationTheme(2,
                R.drawable.shape_theme_gradient_2, R.array.conversation_gradient_2,
                R.color.conversation_gradient_2_color_1,
                R.color.conversation_gradient_2_color_2,
                R.color.conversation_gradient_2_color_3, true),
            3 to ConversationTheme(3,
                R.drawable.shape_theme_gradient_3, R.array.conversation_gradient_3,
                R.color.conversation_gradient_3_color_1,
                R.color.conversation_gradient_3_color_2,
                R.color.conversation_gradient_3_color_3, true),
            4 to ConversationTheme(4,
                R.drawable.shape_theme_gradient_4, R.array.conversation_gradient_4,
                R.color.conversation_gradient_4_color_1,
                R.color.conversation_gradient_4_color_2,
                R.color.conversation_gradient_4_color_3, true),
            5 to ConversationTheme(5,
                R.drawable.shape_theme_gradient_5, R.array.conversation_gradient_5,
                R.color.conversation_gradient_5_color_1,
                R.color.conversation_gradient_5_color_2,
                R.color.conversation_gradient_5_color_3, true),
            R.color.conversation_color_1 to ConversationTheme(R.color.conversation_color_1,
                R.drawable.shape_theme_color_1, null,
                R.color.conversation_color_1,
                R.color.conversation_color_1,
                R.color.conversation_color_1, false),
            R.color.conversation_color_2 to ConversationTheme(R.color.conversation_color_2,
                R.drawable.shape_theme_color_2, null,
                R.color.conversation_color_2,
                R.color.conversation_color_2,
                R.color.conversation_color_2, false),
            R.color.conversation_color_3 to ConversationTheme(R.color.conversation_color_3,
                R.drawable.shape_theme_color_3, null,
                R.color.conversation_color_3,
                R.color.conversation_color_3,
                R.color.conversation_color_3, false),
            R.color.conversation_color_4 to ConversationTheme(R.color.conversation_color_4,
                R.drawable.shape_theme_color_4, null,
                R.color.conversation_color_4,
                R.color.conversation_color_4,
                R.color.conversation_color_4, false),
            R.color.conversation_color_5 to ConversationTheme(R.color.conversation_color_5,
                R.drawable.shape_theme_color_5, null,
                R.color.conversation_color_5,
                R.color.conversation_color_5,
                R.color.conversation_color_5, false),
            R.color.conversation_color_6 to ConversationTheme(R.color.conversation_color_6,
                R.drawable.shape_theme_color_6, null,
                R.color.conversation_color_6,
                R.color.conversation_color_6,
                R.color.conversation_color_6, false),
            R.color.conversation_color_7 to ConversationTheme(R.color.conversation_color_7,
                R.drawable.shape_theme_color_7, null,
                R.color.conversation_color_7,
                R.color.conversation_color_7,
                R.color.conversation_color_7, false),
            R.color.conversation_color_8 to ConversationTheme(R.color.conversation_color_8,
                R.drawable.shape_theme_color_8, null,
                R.color.conversation_color_8,
                R.color.conversation_color_8,
                R.color.conversation_color_8, false),
            R.color.conversation_color_9 to ConversationTheme(R.color.conversation_color_9,
                R.drawable.shape_theme_color_9, null,
                R.color.conversation_color_9,
                R.color.conversation_color_9,
                R.color.conversation_color_9, false),
            R.color.conversation_color_10 to ConversationTheme(R.color.conversation_color_10,
                R.drawable.shape_theme_color_10, null,
                R.color.conversation_color_10,
                R.color.conversation_color_10,
                R.color.conversation_color_10, false),
            R.color.conversation_color_11 to ConversationTheme(R.color.conversation_color_11,
                R.drawable.shape_theme_color_11, null,
                R.color.conversation_color_11,
                R.color.conversation_color_11,
                R.color.conversation_color_11, false)
        )

        // This list, not the map, fixes the order: the five gradients first, then solid colors 1
        // to 11. Iterating the HashMap would not keep that order.
        themeList = arrayListOf(
            themesById[1], themesById[2], themesById[3], themesById[4], themesById[5],
            themesById[R.color.conversation_color_1], themesById[R.color.conversation_color_2],
            themesById[R.color.conversation_color_3],
            themesById[R.color.conversation_color_4], themesById[R.color.conversation_color_5],
            themesById[R.color.conversation_color_6],
            themesById[R.color.conversation_color_7], themesById[R.color.conversation_color_8],
            themesById[R.color.conversation_color_9], themesById[R.color.conversation_color_10],
            themesById[R.color.conversation_color_11]
        )
    }
}
