/*
 * Holds a wall-clock text in yyyy-MM-dd'T'HH:mm:ss form plus a zone id, and turns it into a Date,
 * Calendar or Joda LocalDate by reading the text in the zone that zone() resolves.
 */
package com.prilelia.common.exchange.json

import com.prilelia.common.sync.TimeZoneNameMap
import com.prilelia.desktop.foundation.TimeZones
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.JvmStatic
import org.joda.time.LocalDate

class GraphDateTimeTimeZone {
	var dateTime: String? = null
	var timeZone: String? = null
	/**
	 * Parses in the formatter's default zone rather than the stored one; a null dateTime or
	 * minEndDate yields false.
	 */
	fun before(minEndDate: Date?): Boolean {
		val dateTime = dateTime
		if (dateTime != null) {
			SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse(dateTime)?.let { parsedDate ->
				minEndDate?.let { minEndDate ->
					return parsedDate.before(minEndDate)
				}
			}
		}
		return false
	}

	/**
	 * The instant is read in the stored zone and its date is then taken in the given zone, so
	 * 00:30 in a stored zone two hours ahead of the given one yields the previous day's date.
	 */
	fun asLocalDate(timeZone: TimeZone): LocalDate {
		val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
		sdf.timeZone = zone()

		val date = sdf.parse(dateTime)
		return LocalDate.fromCalendarFields(GregorianCalendar(timeZone).apply {
			time = date
		})
	}

	/**
	 * The instant of the wall time in the stored zone (a Java or a Windows zone id).
	 */
	fun asDate(): Date? {
		val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
		sdf.timeZone = zone()
		return dateTime?.let { sdf.parse(it) }
	}

	fun asCalendar(): java.util.Calendar? {
		val date = asDate() ?: return null
		return GregorianCalendar(zone()).apply { time = date }
	}

	/**
	 * Ids that Java does not know go through TimeZoneNameMap, falling back to the raw id.
	 */
	private fun zone(): TimeZone {
		val id = timeZone
		return TimeZones.resolveTimeZone(if (id != null && !TimeZone.getAvailableIDs().contains(id)) TimeZoneNameMap.get(id) ?: id else id)
	}



	companion object {
		@JvmStatic
		fun from(date: Date, timeZone: TimeZone): GraphDateTimeTimeZone {
			return GraphDateTimeTimeZone().apply {
				val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).apply {
					setTimeZone(timeZone)
				}
				this.dateTime = sdf.format(date)
				this.timeZone = timeZone.id
			}
		}
	}
}
