/*
 * Room type converters that store a Date as epoch milliseconds and read it back, passing null
 * through unchanged.
 */
package gt.luisalbizures.gastochapin.data.db

import androidx.room.TypeConverter
import java.util.Date

class Converters {
    @TypeConverter
    fun dateToMillis(date: Date?): Long? = date?.time

    @TypeConverter
    fun millisToDate(millis: Long?): Date? = millis?.let { Date(it) }
}
