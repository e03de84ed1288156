/*
 * Stores attachment content as files in the attachments folder under the data directory, and makes
 * named copies of them in an export subfolder. Every stored name starts with a random UUID, so
 * equal file names never collide. Each export gets its own UUID folder, so several copies can keep
 * the same attachment name. cleanUp removes all export copies at once.
 */
package com.prilelia.common.exchange

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.db.Attachment
import java.io.File
import java.util.UUID

/**
 * The local files of Exchange attachments: files and bytes are stored under the data folder's
 * "attachments" folder (an attachment's fileUrl is the stored name), and exported to temporary
 * copies named like the attachment for upload.
 */
object AttachmentExporter {

    /**
     * Computed on every access, which creates the folder again if it is missing.
     */
    private val directory: File
        get() = File(Utils.getDataDirectory(), "attachments").apply { mkdirs() }

    private val exportDirectory: File
        get() = File(directory, "export").apply { mkdirs() }

    @JvmStatic
    fun storeFile(translations: ConvertTranslations?, file: File, suffix: String): File {
        val stored = File(directory, UUID.randomUUID().toString() + "_" + file.name + suffix)
        file.copyTo(stored)
        return stored
    }

    @JvmStatic
    fun storeBytes(translations: ConvertTranslations?, bytes: ByteArray, suffix: String): File {
        val stored = File(directory, UUID.randomUUID().toString() + suffix)
        stored.writeBytes(bytes)
        return stored
    }

    /**
     * A temporary copy of the attachment's stored file, named like the attachment.
     */
    @JvmStatic
    fun export(attachment: Attachment, context: Any?): File {
        // Only the last path part of the title is kept, so a/b\c.pdf gives c.pdf; a missing,
        // empty, . or .. name becomes attachment.
        val name = attachment.title?.substringAfterLast('/')?.substringAfterLast('\\')?.takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "attachment"
        val target = File(File(exportDirectory, UUID.randomUUID().toString()).apply { mkdirs() }, name)
        // The fresh UUID folder is empty, so copyTo finds no existing target to refuse.
        File(directory, attachment.fileUrl).copyTo(target)
        return target
    }

    @JvmStatic
    fun cleanUp(translations: ConvertTranslations?) {
        exportDirectory.deleteRecursively()
    }
}
