package com.prilelia.desktop.view.mails

/**
 * An HTML text together with its start offset.
 */
class HtmlClipboardData(
    val htmlText: String,
    val startOffset: String)
