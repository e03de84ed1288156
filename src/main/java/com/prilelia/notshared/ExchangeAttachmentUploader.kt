/*
 * Copies a file or writes raw bytes into an upload subdirectory. Each result is named with a fixed
 * prefix plus the current time in milliseconds, and keeps the source extension or a fallback. Both
 * methods create the directory first and return the new File.
 */
package com.prilelia.notshared

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.foundation.Utils
import java.io.File
import org.apache.commons.lang.StringUtils

open class ExchangeAttachmentUploader {
	private val uploadPrefix = "exchangeupload"

	fun copyFileToUploadDir(context: ConvertTranslations, file: File, defaultSuffix: String): File {
		val dir = getUploadDirectory(context)
		dir.mkdirs()
		val filename = uploadPrefix + System.currentTimeMillis()
		val ext = StringUtils.substringAfterLast(file.name, ".")
		// For "report.pdf" the suffix is pdf. For "README" substringAfterLast returns empty, so
		// defaultSuffix is used instead.
		val suffix = if (StringUtils.isBlank(ext)) defaultSuffix else ext
		val filenameWithExt = "$filename.$suffix"
		val uploadFile = File(dir, filenameWithExt)
		Utils.copyFile(file, uploadFile)
		return uploadFile
	}

	fun writeBytesToUploadDir(context: ConvertTranslations, byteArray: ByteArray, filename: String): File {
		val dir = getUploadDirectory(context)
		dir.mkdirs()
		val mainfilename = uploadPrefix + System.currentTimeMillis()
		val ext = StringUtils.substringAfterLast(filename, ".")
		val suffix = if (StringUtils.isBlank(ext)) "dat" else ext
		val filenameWithExt = "$mainfilename.$suffix"
		val uploadFile = File(dir, filenameWithExt)
		uploadFile.writeBytes(byteArray)
		return uploadFile
	}

	companion object {
		@JvmStatic
		protected fun getUploadDirectory(context: ConvertTranslations): File {
			return File(Utils.getUploadDirectory(), "ExchangeAttachmentsUpload")
		}
	}
}
