/*
 * Holds one URL with an optional result code and message.
 */
package com.prilelia.desktop.view.mails

class InvalidURLEntry(val url: String, val resultCode: Int?, val resultMessage: String)
