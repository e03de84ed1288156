/*
 * Shows attachment download progress in the controller's size label, formatting each reported
 * value as a file size; the label write is queued through DialogUtils.runLater rather than made on
 * the calling thread.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.exchange.AttachmentProgressListener
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.StringFormatter

class ExchangeAttachmentProgressListener(private val controller: ExchangeAttachmentDownloadController) : AttachmentProgressListener {
    override fun onProgress(i: Int) {
        DialogUtils.runLater {
            updateSizeLabel(controller, i)
        }
    }

    companion object {
        private fun updateSizeLabel(
            controller: ExchangeAttachmentDownloadController,
            i: Int
        ) {
            controller.labelSize.text = StringFormatter.formatFileSize(i.toLong())
        }
    }
}
