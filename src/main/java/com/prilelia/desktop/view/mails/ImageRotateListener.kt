/*
 * Option 0 inserts the image file unchanged. For any other option, the option text is parsed as a
 * target width, and the image is rotated, scaled to that width with its aspect ratio kept, and
 * written back over imageFile before being inserted.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.view.mails.MailHtmlEditor.Companion.insertImageFromFiles
import com.prilelia.desktop.foundation.ChoiceCallback
import java.io.File
import javaxt.io.Image

/** Resizes the image to the selected width (except for the first option) and then inserts it. */
class ImageRotateListener(
    private val imageFiles: ArrayList<String>,
    private val imageFile: File,
    private val editor: MailHtmlEditor,
    private val outputFile: File
) : ChoiceCallback {

    override fun optionSelected(index: Int) {
        val size = imageFiles[index]
        if (index > 0) {
            val intSize = Integer.parseInt(size)
            val img = Image(imageFile)
            img.rotate()
            // For example, scaling 4000x3000 to width 800 gives 4000/800 = 5, so the height
            // becomes 3000/5 = 600.
            img.resize(intSize, (img.height / (img.width.toDouble() / intSize)).toInt(), true)
            img.saveAs(imageFile)
        }
        insertImageFromFiles(editor, imageFile, outputFile)
    }
}
