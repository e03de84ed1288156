/*
 * Rewrites URLs on the two kalender hosts to the matching caldav host, keeping the rest of the
 * path after the begenda prefix (33 and 32 characters long). Null and other URLs come back
 * unchanged.
 */
package com.prilelia.android.url

object CalDavUrls {
    @JvmStatic
    fun rewriteUrl(url: String?): String? {
        var newurl = url
        if (newurl != null && newurl.startsWith("https://kalender.gmx.net/begenda/")) {
            newurl = "https://caldav.gmx.net/begenda/" + newurl.substring(33)
        }

        if (newurl != null && newurl.startsWith("https://kalender.web.de/begenda/")) {
            newurl = "https://caldav.web.de/begenda/" + newurl.substring(32)
        }
        return newurl
    }
}
