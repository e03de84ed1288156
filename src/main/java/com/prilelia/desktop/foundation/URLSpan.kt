/*
 * A TextStyle2 that underlines its Text and keeps the link address in url.
 */
package com.prilelia.desktop.foundation

import javafx.scene.text.Text

/**
 * A link in styled text: shown underlined, it carries its address.
 */
class URLSpan(val url: String) : TextStyle2 {
    override fun applyStyle(text: Text) {
        text.isUnderline = true
    }
}
