/*
 * Builds the path of a numbered mail archive zip inside the data directory, creating the folder
 * first.
 */
package com.prilelia.desktop.model.archive

import com.prilelia.desktop.foundation.Utils
import java.io.File

object MailArchiveFiles {
    @JvmStatic
    fun getMailArchiveFile(x: Int): File {
        val dir = File(Utils.getDataDirectory(), "mailarchives")
        dir.mkdirs()
        return File(dir, "mailarchive$x.zip")
    }
}
