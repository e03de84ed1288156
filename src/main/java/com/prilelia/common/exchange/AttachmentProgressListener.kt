/*
 * Receives byte counts of attachment loads; downloadAttachment reports once, with the total.
 */
package com.prilelia.common.exchange

/**
 * Told how many bytes of an attachment have been loaded.
 */
interface AttachmentProgressListener {
    fun onProgress(i: Int)
}
