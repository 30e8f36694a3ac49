package com.tellavio.fakechat.fakenger.room.db

import androidx.room.TypeConverter
import java.util.Date

/**
 * Dates are stored as epoch ms; enums need no converter (Room stores their name).
 */
class Converters {
    @TypeConverter
    fun fromDate(d: Date?): Long? = d?.time

    @TypeConverter
    fun toDate(v: Long?): Date? = v?.let { Date(it) }
}
