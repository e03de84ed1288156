/*
 * Lets an IndexedStringListener callback swap text just before the caret in the MailHtmlEditor
 * page: a script selects that span, then the page's insertText function replaces it.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.IndexedStringListener
import javafx.application.Platform

class WebTextReplacer(private val replaceSelection: MailHtmlEditor) : IndexedStringListener {
	override fun accept(pos: Int, replacement: String) {
		// Selects the `pos` characters before the caret so the inserted text replaces them.
		val js = """
(function selectText() {
var sel = window.getSelection();
sel.collapseToStart();
for (var i = 0; i < ${pos}; i++) {
    sel.modify("move", "backward", "character");
}
for (var i = 0; i < ${pos}; i++) {
    sel.modify("extend", "forward", "character");
}
})()
"""
		// With pos 3 and the caret after "hello", the selection ends up covering "llo".
		replaceSelection.evaluate(js)
		Platform.runLater {
			insertText(replaceSelection, replacement)
		}
	}

	companion object {
		private fun insertText(bridge: MailHtmlEditor, replacement: String) {
			bridge.callFunction("insertText", replacement)
		}
	}
}
