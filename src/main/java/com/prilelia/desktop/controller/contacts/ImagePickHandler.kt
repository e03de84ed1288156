/*
 * Lets the user pick a JPEG or PNG file by clicking the contact photo. The file's bytes and the
 * decoded Image are stored on the controller, photoChanged is set, and the view shows the new
 * image. The chosen folder is stored under a dialog key.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.view.FileChooserHelper
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.stage.FileChooser

/**
 * Pick a contact image.
 */
internal class ImagePickHandler<T : Event>(private val controller: ContactEditController, private val imageView: ImageView) : EventHandler<T> {
  override fun handle(event: T) {
    event as MouseEvent

    // Only a single primary click opens the chooser. A secondary click does nothing, and double
    // clicks are ignored.
    if (event.clickCount == 1) {
      if (event.button == MouseButton.PRIMARY) {
        val fileChooser = FileChooserHelper().also {
          it.initialDirKey = "contactsopenimagedir"
        }
        fileChooser.setTitle(controller.getProgramSettings().bundle.getString("open"))
        fileChooser.fileChooser.extensionFilters.add(FileChooser.ExtensionFilter(
          controller.getProgramSettings().bundle.getString("image") + " (*.jpg, *.png)", "*.jpg", "*.png", "*.jpeg"))
        val file = fileChooser.showOpenDialog(imageView.scene.window)
        if (file != null) {
          // Reads the whole file into memory, and use closes the stream even if the read fails.
          controller.photoData = FileInputStream(file).use { it.readBytes() }
          // The Image is decoded from the stored bytes rather than reread from the file, so photo
          // and photoData always agree.
          controller.photo = controller.photoData?.let { ByteArrayInputStream(it) }?.let { Image(it) }
          controller.photoChanged = true
          imageView.image = controller.photo
        }
        // The event is consumed even when the dialog is cancelled. In that case the current photo
        // stays as it was.
        event.consume()
      }
      else if (event.button == MouseButton.SECONDARY) {
      }
    }
  }
}
