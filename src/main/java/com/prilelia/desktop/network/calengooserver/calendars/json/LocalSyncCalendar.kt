/*
 * Maps a stored calendar to the fields sent to the phone.
 */
package com.prilelia.desktop.network.calengooserver.calendars.json

import com.prilelia.desktop.model.db.Calendar

/**
 * A calendar as the local sync server sends it to the phone app (JSON).
 */
class LocalSyncCalendar() {
    var id: String? = null
    var name: String? = null
    var color: Int = 0
    var primary: Boolean = false

    constructor(calendar: Calendar) : this() {
        id = calendar.idurl
        name = calendar.displayTitle
        // Packs opaque ARGB: R 0x12, G 0x34, B 0x56 give 0xFF123456, which is -15584170 as an Int.
        // Each component must stay within 0–255 or it spills into the next byte.
        color = (0xFF shl 24) or (calendar.colorR shl 16) or (calendar.colorG shl 8) or calendar.colorB
        primary = calendar.primaryCalendar
    }
}
