/*
 * Returns an integer Y offset for a given date, as each implementation defines it.
 */
package com.prilelia.desktop.view

import java.util.Date

interface YOffsetProvider {

    fun getYOffsetOfDate(date: Date): Int

}
