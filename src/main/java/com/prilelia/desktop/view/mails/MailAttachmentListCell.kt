/*
 * Renders each mail attachment in a JavaFX list as a tile loaded from FXML, showing a preview or
 * type icon, the filename and a size label. updateItem builds a new tile for every non-empty item
 * and sets MailAttachmentDragHandler as its drag-detected handler. createGraphic binds the FXML
 * nodes to a MailAttachmentCellControls instance, then chooses the preview from the MIME top-level
 * type and subtype. For generic binary types it falls back to the filename ending. Image and video
 * previews are started on background threads, so the tile is returned before their data is read.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailAttachment
import java.io.ByteArrayInputStream
import java.io.IOException
import java.text.MessageFormat
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.fxml.FXMLLoader
import javafx.scene.control.ListCell
import javafx.scene.layout.Region
import javafx.scene.media.Media
import javafx.scene.media.MediaException
import javafx.scene.media.MediaPlayer
import javafx.scene.media.MediaView
import javax.activation.MimeType
import org.apache.commons.lang.StringUtils

/**
 * The ResourceBundle is passed in at construction and kept in resourceBundle.
 */
class MailAttachmentListCell(resources: ResourceBundle): ListCell<MailAttachment>() {

	private val resourceBundle = resources

	override fun updateItem(item: MailAttachment?, empty: Boolean) {
		super.updateItem(item, empty)
		// Empty or null items clear the graphic, so a reused cell does not keep showing an earlier
		// attachment.
		if (empty || item == null) {
			graphic = null
		} else {
			// The tile is rebuilt on every update, so the FXML is loaded again each time the cell
			// is reused for a new item.
			graphic = createGraphic(item)
			graphic.onDragDetected = MailAttachmentDragHandler(this, item)
		}
	}

	/**
	 * Creates a graphical display for the details.
	 */
	internal fun createGraphic(attachment: MailAttachment): Region {
		val fxmlLoader = FXMLLoader(javaClass.getResource("/com/prilelia/desktop/controller/mailattachmentlistcell.fxml"))
		val controls = MailAttachmentCellControls()
		// The controller must be set before load() so that FXML can inject the fx:id nodes into
		// controls; the code below reads those nodes through controls.
		fxmlLoader.setController(controls)
		val e: Region = fxmlLoader.load()

		try {

			try {
				// choose the preview by the top-level media type
				when (attachment.mimeType?.substringBefore("/")?.lowercase()) {
					"image" -> {
						loadImageAsync(controls, attachment)
					}
					"text" -> {
						// The full MIME string is parsed to get the subtype: "text/ics" shows the
						// calendar icon, while "text/plain" shows the generic file icon.
						val mime = MimeType(attachment.mimeType)
						val sub = mime.subType.lowercase()
						if (sub == "ics") {
							controls.imageAttachmentIcon!!.image = MailUtils.getFileIcsIcon()
						} else {
							controls.imageAttachmentIcon!!.image = MailUtils.getFileIcon()
						}
						controls.imageAttachmentIcon!!.fitWidth = 100.0
						controls.imageAttachmentIcon!!.fitHeight = 150.0
					}
					"video" -> {
						// The icon is hidden and removed from layout so the MediaView added to the
						// stack pane takes its place.
						DialogUtils.setVisibleManaged(controls.imageAttachmentIcon, false)
						val mediaView = MediaView()
						mediaView.fitWidth = 150.0
						mediaView.fitHeight = 200.0

						controls.stackPaneImage!!.children.add(mediaView)
						// Writing the temp file and creating the player run off the FX thread;
						// only the assignment to the MediaView is posted back through
						// Platform.runLater.
						Thread {
							try {
								val media = Media(MailUtils.saveAttachmentToTempFile(attachment).toString())
								val mediaPlayer = MediaPlayer(media)
								Platform.runLater {
									mediaView.mediaPlayer = mediaPlayer
								}
							} catch (e: MediaException) {
								// fall back to the generic file icon if the video cannot be played
								DialogUtils.setVisibleManaged(controls.imageAttachmentIcon, true)
								controls.imageAttachmentIcon!!.image = MailUtils.getFileIcon()
								controls.imageAttachmentIcon!!.fitWidth = 100.0
								controls.imageAttachmentIcon!!.fitHeight = 150.0
							}

						}.start()
					}
					"message" -> {
						val mime = MimeType(attachment.mimeType)
						val sub = mime.subType.lowercase()
						// "message/rfc822" is an attached mail and gets the mail icon; every other
						// message subtype gets the generic icon.
						if (sub == "rfc822") {
							controls.imageAttachmentIcon!!.image = MailUtils.getFileMailIcon()
						} else {
							controls.imageAttachmentIcon!!.image = MailUtils.getFileIcon()
						}
						controls.imageAttachmentIcon!!.fitWidth = 100.0
						controls.imageAttachmentIcon!!.fitHeight = 150.0
					}
					"application" -> {
						val mime = MimeType(attachment.mimeType)
						val sub = mime.subType.lowercase()
						// PowerPoint, Word and Excel subtypes, including their OpenXML and
						// macro-enabled variants, are grouped to one icon per family.
						when(sub) {
							"vnd.ms-powerpoint", "vnd.openxmlformats-officedocument.presentationml.template", "vnd.openxmlformats-officedocument.presentationml.slideshow", "vnd.ms-powerpoint.addin.macroenabled.12", "vnd.ms-powerpoint.template.macroenabled.12","vnd.ms-powerpoint.slideshow.macroenabled.12","vnd.ms-powerpoint.presentation.macroenabled.12","vnd.openxmlformats-officedocument.presentationml.presentation" -> {
								controls.imageAttachmentIcon!!.image = MailUtils.getFilePptIcon()
							}
							"vnd.ms-word.document.macroenabled.12","vnd.openxmlformats-officedocument.wordprocessingml.template","msword", "vnd.ms-word.template.macroenabled.12", "vnd.openxmlformats-officedocument.wordprocessingml.document" -> {
								controls.imageAttachmentIcon!!.image = MailUtils.getFileDocIcon()
							}
							"vnd.ms-excel.addin.macroenabled.12", "vnd.openxmlformats-officedocument.spreadsheetml.sheet", "vnd.ms-excel.sheet.macroenabled.12", "vnd.ms-excel", "vnd.openxmlformats-officedocument.spreadsheetml.template", "vnd.ms-excel.sheet.binary.macroenabled.12", "vnd.ms-excel.template.macroenabled.12" -> {
								controls.imageAttachmentIcon!!.image = MailUtils.getFileXlsIcon()
							}
							"pdf" -> {
								controls.imageAttachmentIcon!!.image = MailUtils.getFilePdfIcon()
							}
							"zip", "x-zip-compressed" -> {
								controls.imageAttachmentIcon!!.image = MailUtils.getFileZipIcon()
							}
							"ms-tnef" -> {
								controls.imageAttachmentIcon!!.image = MailUtils.getFileTnefIcon()
							}
							"octet-stream" -> {
								// generic binary data: decide by the file ending
								val fileEnding = StringUtils.substringAfterLast(attachment.findFilename(), ".")!!.lowercase()
								// For "report.JPG" the ending becomes "jpg" and an image preview
								// loads. A name without a dot yields an empty ending and falls to
								// the generic icon. Only "jpg" is matched here, not "jpeg".
								when(fileEnding) {
									"jpg" -> {
										loadImageAsync(controls, attachment)

									}
									"ics" -> controls.imageAttachmentIcon!!.image = MailUtils.getFileIcsIcon()
									"pdf" -> controls.imageAttachmentIcon!!.image = MailUtils.getFilePdfIcon()
									else -> controls.imageAttachmentIcon!!.image = MailUtils.getFileIcon()
								}
							}
							"binary" -> {
								val fileEnding = StringUtils.substringAfterLast(attachment.findFilename(), ".")!!.lowercase()
								// Under the "binary" subtype only the "jpeg" ending gets an image
								// preview; all other endings get the generic icon.
								if (fileEnding == "jpeg") {
									loadImageAsync(controls, attachment)
								} else {
									controls.imageAttachmentIcon!!.image = MailUtils.getFileIcon()
								}
							}
							else -> {
								controls.imageAttachmentIcon!!.image = MailUtils.getFileIcon()
							}
						}

						// Every application subtype shares this 100×150 fit, set after the icon
						// choice above.
						controls.imageAttachmentIcon!!.fitWidth = 100.0
						controls.imageAttachmentIcon!!.fitHeight = 150.0
					}
					else -> {
						controls.imageAttachmentIcon!!.image = MailUtils.getFileIcon()
						controls.imageAttachmentIcon!!.fitWidth = 100.0
						controls.imageAttachmentIcon!!.fitHeight = 150.0
					}
				}

				controls.labelName!!.text = attachment.findFilename()
				// The KB value uses integer division. For example, 5000 bytes gives 5000/1024 = 4,
				// shown as "4 KB". Exactly 1024 bytes takes the else branch and shows "1024
				// Bytes".
				if (attachment.data.size > 1024) {
					controls.labelSize!!.text = MessageFormat.format("{0,number,#.##} KB", attachment.data.size/1024)
				} else {
					controls.labelSize!!.text = MessageFormat.format("{0,number,#} Bytes", attachment.data.size)
				}

			} catch (e: Exception) {
				e.printStackTrace()
				controls.labelName!!.text = "Error: ${e.localizedMessage}"
			}
		} catch (e: IOException) {
			e.printStackTrace()
		}

		return e
	}

	/**
	 * Decodes the attachment's in-memory bytes on a new thread and hands them to
	 * DialogUtils.setImageFromStream with 150 and 200 as its size arguments.
	 */
	private fun loadImageAsync(controls: MailAttachmentCellControls, attachment: MailAttachment) {
		Thread {
			DialogUtils.setImageFromStream(controls.imageAttachmentIcon, ByteArrayInputStream(attachment.data), 150, 200)
		}.start()
	}

}
