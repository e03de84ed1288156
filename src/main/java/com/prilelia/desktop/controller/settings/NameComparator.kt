/*
 * Orders Drive entries by file name, ignoring case; compareValues puts entries with a null name
 * first.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.common.http.drive.DriveFileEntry
import java.util.Comparator
import kotlin.comparisons.compareValues

class NameComparator : Comparator<DriveFileEntry> {

    override fun compare(o1: DriveFileEntry, o2: DriveFileEntry): Int {
        return compareValues(o1.file.name?.lowercase(), o2.file.name?.lowercase())
    }
}
